/*
 * Stand-in for Google Analytics' Tracker (not served by any registry here): a sent hit goes
 * nowhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void send(Map<String, String> params) {
    }
}
