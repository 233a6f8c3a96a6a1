/*
 * Turns logging on once, when the process starts and before any activity runs.
 */
package com.cyvolix.chorus;

import android.app.Application;

import com.cyvolix.chorus.utils.Logger;

public class ChorusApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.setLogging(true);
    }
}
