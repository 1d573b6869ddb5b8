/*
 * Inflates a layout whose root is this view class, binds its child views once, and then fills them
 * from an AppInfo: a type colour strip, the icon, the name, the version, the package name and a
 * formatted size. create is the entry point. The child references stay in fields, so setItem can
 * be called again later to show another item in the same view.
 */
package com.telbelia.app.apkexport.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telbelia.app.apkexport.AppInfo;
import com.telbelia.app.apkexport.R;
import com.telbelia.fileutil.FileUtils;

public class AppInfoView extends LinearLayout {

    View colorView;
    ImageView iconView;
    TextView nameView, versionView, packageView, sizeView;

    public AppInfoView(Context context) {
        super(context);
    }

    public AppInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static AppInfoView create(Context context, AppInfo appInfo) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // The cast works only if the root element of app_info_view is an AppInfoView. With a null
        // parent, the layout_ attributes on that root are not applied.
        AppInfoView view = (AppInfoView)inflater.inflate(R.layout.app_info_view, null);
        // initViews must run before setItem, because setItem dereferences the fields that
        // initViews fills and that the constructors leave null.
        view.initViews();
        view.setItem(appInfo);
        return view;
    }

    private void initViews() {
        colorView = this.findViewById(R.id.appTypeColorView);
        iconView = this.findViewById(R.id.imgAppIcon);
        nameView = this.findViewById(R.id.txtAppName);
        versionView = this.findViewById(R.id.txtVersionName);
        packageView = this.findViewById(R.id.txtPackageName);
        sizeView = this.findViewById(R.id.txtAppSize);
    }

    public void setItem(AppInfo appInfo) {
        colorView.setBackgroundColor(appInfo.getTypeColor());
        iconView.setImageDrawable(appInfo.getIcon());
        nameView.setText(appInfo.getAppName());
        versionView.setText(appInfo.getVersionName());
        packageView.setText(appInfo.getPackageName());
        sizeView.setText(FileUtils.formatSize(appInfo.getSize()));
    }
}
