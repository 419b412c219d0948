/*
 * Stand-in for Tapjoy's TJConnectListener (not served by any registry here).
 */
package com.tapjoy;

public interface TJConnectListener {

    void onConnectSuccess();

    void onConnectFailure();
}
