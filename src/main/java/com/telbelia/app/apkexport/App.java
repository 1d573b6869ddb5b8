/*
 * Registers the running Application instance as the shared AppContext context at startup.
 */
package com.telbelia.app.apkexport;

import android.app.Application;

public class App extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        AppContext.context = this;
    }
}
