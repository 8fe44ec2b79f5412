/*
 * Holds an app link, an image URL and a title as plain mutable fields. The title's accessors are
 * named getAppTitle and setAppTitle, but they read and write the title field.
 */
package com.evdelix.studio.torchfalsh.Model;

public class AdsModel {
    private String urlApp;
    private String imageUrl;
    private String title;

    public String getUrlApp() {
        return urlApp;
    }

    public void setUrlApp(String urlApp) {
        this.urlApp = urlApp;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAppTitle() {
        return title;
    }

    public void setAppTitle(String appTitle) {
        this.title = appTitle;
    }
}
