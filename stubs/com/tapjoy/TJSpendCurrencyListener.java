/*
 * Stand-in for Tapjoy's TJSpendCurrencyListener (not served by any registry here).
 */
package com.tapjoy;

public interface TJSpendCurrencyListener {

    void onSpendCurrencyResponse(String currencyName, int balance);

    void onSpendCurrencyResponseFailure(String error);
}
