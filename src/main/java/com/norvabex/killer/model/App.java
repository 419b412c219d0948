package com.norvabex.killer.model;

import java.util.Comparator;

/**
 * One installed app of the list: its name, package, first install time (ms since the epoch) and
 * image URL.
 */
public class App {

    /**
     * Newest install first.
     */
    public static final Comparator<App> INSTALLED_AT_SORTER = new Comparator<App>() {
        @Override
        public int compare(App a1, App a2) {
            return Long.compare(a2.getInstalledAt(), a1.getInstalledAt());
        }
    };

    private String appName;
    private String packageName;
    private long installedAt;
    private String imageUrl;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public long getInstalledAt() {
        return installedAt;
    }

    public void setInstalledAt(long installedAt) {
        this.installedAt = installedAt;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
