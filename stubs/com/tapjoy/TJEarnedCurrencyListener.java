/*
 * Stand-in for Tapjoy's TJEarnedCurrencyListener (not served by any registry here).
 */
package com.tapjoy;

public interface TJEarnedCurrencyListener {

    void onEarnedCurrency(String currencyName, int amount);
}
