/*
 * Runs runtime permission requests through a callback. requestAll answers 0 at once below API 23
 * or when every permission is already held. Otherwise it takes a new request code, stores the
 * permissions and callback in a static map, and asks the activity. The activity must pass its
 * onRequestPermissionsResult to the static method here, which removes the pending entry by code
 * and reports 0, 1 or 2. The counter and the map are static and shared by all callers.
 */
package com.telbelia.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.HashMap;

public class PermissionHelper {
    /**
     * Result: 0 = granted, 1 = denied (rationale may be shown), 2 = denied without rationale.
     */
    public interface PermissionCallback {
        void onResult(int result);
    }

    /**
     * Incremented before each use, so the first request code issued is 1.
     */
    static int requestCode = 0;

    /**
     * An entry lives from requestAll until its matching result arrives.
     */
    static HashMap<Integer, PendingRequest> pendingRequests = new HashMap<Integer, PendingRequest>();

    @TargetApi(Build.VERSION_CODES.M)
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String [] permissions, int [] grantResult) {
        // Removing the entry means a repeated or unknown request code is ignored.
        PendingRequest request = pendingRequests.remove(requestCode);
        if (request != null) {
            // An empty grant array counts as denied with rationale (1); otherwise the result
            // starts as granted.
            int result = grantResult.length == 0 ? 1 : 0;
            for (int i = 0; i < grantResult.length; i++) {
                if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
                    // The first denied permission decides the result. For example, grants
                    // [GRANTED, DENIED] with no rationale for the second give 2.
                    result = activity.shouldShowRequestPermissionRationale(permissions[i]) ? 1 : 2;
                    break;
                }
            }
            if (request.callback != null)
                request.callback.onResult(result);
        }
    }

    public static void request(Activity activity, String permission, final PermissionCallback callback) {
        requestAll(activity, new String[] {permission}, callback);
    }

    public static void requestAll(Activity activity, String[] permissions, PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = true;
            for (int i = 0; i < permissions.length; i++) {
                // One missing permission is enough to request the whole array, including
                // permissions already held.
                if (activity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                if (callback != null)
                    callback.onResult(0);
                return;
            }

            int usedRequestCode = ++requestCode;
            pendingRequests.put(usedRequestCode, new PendingRequest(permissions, callback));
            activity.requestPermissions(permissions, usedRequestCode);
        } else {
            if (callback != null)
                callback.onResult(0);
        }
    }

    /**
     * Below API 23, permissions are granted at install, so this returns true.
     */
    public static boolean isGranted(Activity activity, String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isPermanentlyDenied(Activity activity, String permission) {
        // shouldShowRequestPermissionRationale is also false for a permission never requested, so
        // this returns true before a first request as well.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !activity.shouldShowRequestPermissionRationale(permission);
    }

    static class PendingRequest {
        String[] permissions;
        PermissionCallback callback;

        PendingRequest(String[] permissions, PermissionCallback callback) {
            this.permissions = permissions;
            this.callback = callback;
        }
    }
}
