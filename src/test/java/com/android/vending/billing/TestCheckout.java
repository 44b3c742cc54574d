package com.android.vending.billing;

/** Lets the tests make the stand-in Market's checkout pay. */
public class TestCheckout {
    public static void pays(boolean pays) {
        MarketBillingService.checkoutPays = pays;
    }

    /** Signs purchase data as the stand-in Market does. */
    public static String sign(String data) throws java.security.GeneralSecurityException {
        return MarketSignature.sign(data);
    }
}
