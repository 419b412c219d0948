/*
 * Stand-in for the StartApp ad SDK's BannerListener (not served by any registry here).
 */
package com.startapp.android.publish.banner;

import android.view.View;

public interface BannerListener {

    void onReceiveAd(View view);

    void onFailedToReceiveAd(View view);

    void onClick(View view);
}
