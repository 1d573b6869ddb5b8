/*
 * Replaces Robolectric's showDialog(int, Bundle) on every Activity with a call to the framework's
 * own method, reached through a reflector interface bound to realActivity.
 */
package com.telbelia.app.apkexport;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host adapter, not app code: Robolectric's own showDialog calls onCreateDialog(int) and prepares a dialog only when it
 * first creates it, where Android calls onCreateDialog(int, Bundle) and onPrepareDialog(int, Dialog, Bundle) on each
 * show. This shadow runs Android's own showDialog; robolectric.properties names it for every run.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity
{
    @Implementation
    protected boolean showDialog(int id, Bundle args)
    {
        // @Direct sends the call to Activity's real method, so it does not re-enter this shadow.
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    /**
     * Only this one method is declared, because the reflector needs nothing else from Activity.
     */
    @ForType(Activity.class)
    interface ActivityDialogs
    {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
