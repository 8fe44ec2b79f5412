/*
 * Checks that GlobalApp builds one OkHttpClient with 30 s read and connect timeouts, a 60 s write
 * timeout, and a body-level logging interceptor as its first interceptor.
 */
package com.evdelix.studio.torchfalsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Job 9: one HTTP client for the whole app.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalAppTest {

    @Test
    public void okHttpClientIsBuiltOnceWithItsTimeoutsAndBodyLogging() {
        GlobalApp app = (GlobalApp) RuntimeEnvironment.getApplication();
        OkHttpClient client = app.getOkHttpClient();
        assertEquals(30000, client.readTimeoutMillis());
        assertEquals(60000, client.writeTimeoutMillis());
        assertEquals(30000, client.connectTimeoutMillis());
        assertEquals(HttpLoggingInterceptor.Level.BODY, ((HttpLoggingInterceptor) client.interceptors().get(0)).getLevel());
        // assertSame fails if a second call builds a new client instead of returning the kept one.
        assertSame(client, app.getOkHttpClient());
    }
}
