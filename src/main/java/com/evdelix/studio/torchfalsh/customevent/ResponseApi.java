/*
 * Callback with three outcomes: a response string, an error string, or no network available.
 */
package com.evdelix.studio.torchfalsh.customevent;

public interface ResponseApi {
    void onResponse(String response);
    void onFailed(String error);
    void onNetworkNotAvailable();
}
