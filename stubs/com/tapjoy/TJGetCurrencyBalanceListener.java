/*
 * Stand-in for Tapjoy's TJGetCurrencyBalanceListener (not served by any registry here).
 */
package com.tapjoy;

public interface TJGetCurrencyBalanceListener {

    void onGetCurrencyBalanceResponse(String currencyName, int balance);

    void onGetCurrencyBalanceResponseFailure(String error);
}
