/*
 * Stand-in for the StartApp ad SDK's StartAppAd (not served by any registry here): no
 * interstitial ad is ever ready.
 */
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) {
    }

    public boolean isReady() {
        return false;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
