/*
 * Application class that starts Crashlytics at launch. It also holds an installed-apps list shared
 * in memory across components. It builds one OkHttpClient lazily and reuses it for every later
 * caller.
 */
package com.evdelix.studio.torchfalsh;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.evdelix.studio.torchfalsh.Model.InstalledAppsData;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class GlobalApp extends Application {
    public static final String TAG = GlobalApp.class.getSimpleName();

    private OkHttpClient okHttpClient;
    private final int READ_TIME = 30;
    private final int WRITE_TIME = 60;
    private final int CONNECT_TIME = 30;
    private final TimeUnit TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Null until setInstalledAppsList is called.
     */
    ArrayList<InstalledAppsData> installedAppsList;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this,new Crashlytics());
    }

    public ArrayList<InstalledAppsData> getInstalledAppsList()
    {
        return this.installedAppsList;
    }

    public void setInstalledAppsList(ArrayList<InstalledAppsData> installedAppsList)
    {
        this.installedAppsList = installedAppsList;
    }

    /**
     * Built on the first call and returned unchanged on later calls.
     */
    public OkHttpClient getOkHttpClient()
    {
        if (null==okHttpClient)
        {
            OkHttpClient.Builder timeOutBuilder = new OkHttpClient.Builder();
            // Timeouts: 30 s for reads, 60 s for writes and 30 s for connecting.
            timeOutBuilder.readTimeout(READ_TIME,TIME_UNIT);
            timeOutBuilder.writeTimeout(WRITE_TIME,TIME_UNIT);
            timeOutBuilder.connectTimeout(CONNECT_TIME,TIME_UNIT);

            // Create logging interceptor
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            // BODY logs the headers and full bodies of each request and response.
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            // Added as an application interceptor, so it sees each call once.
            timeOutBuilder.interceptors().add(logging);
            okHttpClient = timeOutBuilder.build();
        }
        return okHttpClient;
    }
}
