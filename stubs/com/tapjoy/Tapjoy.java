/*
 * Stand-in for Tapjoy's offer wall (not served by any registry here): connecting succeeds, the
 * balance is always 0 points, so spending fails for want of points, and no offers are shown.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {

    private static final String CURRENCY = "points";
    private static final int BALANCE = 0;

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags,
                               TJConnectListener listener) {
        listener.onConnectSuccess();
    }

    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        listener.onGetCurrencyBalanceResponse(CURRENCY, BALANCE);
    }

    public static void spendCurrency(int amount, TJSpendCurrencyListener listener) {
        if (amount > BALANCE) {
            listener.onSpendCurrencyResponseFailure("Balance too low to spend " + amount + " " + CURRENCY);
        } else {
            listener.onSpendCurrencyResponse(CURRENCY, BALANCE - amount);
        }
    }

    public static void showOffers() {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }
}
