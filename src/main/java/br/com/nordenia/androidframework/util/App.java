package br.com.nordenia.androidframework.util;

import android.app.Application;
import android.content.Context;

/**
 * The application. Keeps its context for the static helpers (Util, Preferences, Settings).
 */
public class App extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
