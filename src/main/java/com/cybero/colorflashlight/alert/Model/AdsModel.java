/*
 * Holds one advertised app's link, image link and title as a mutable bean; the title's getter and
 * setter use the name appTitle rather than title.
 */
package com.cybero.colorflashlight.alert.Model;

public class AdsModel {
    private String urlApp, imageUrl, title;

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

    public void setAppTitle(String title) {
        this.title = title;
    }
}
