/*
 * Pairs a SET or UNSET request with a customer token built from the given string. unsetType uses a
 * null string, so its token has no parsed payload.
 */
package com.jalverex.sdk.model;

public class JalverexPendingCustomerTokenSetting {
    public final static int SET   = 0;
    public final static int UNSET = 1;

    public final int type;
    public final JalverexCustomerToken token;

    public JalverexPendingCustomerTokenSetting(int type, String tokenString) {
        this.type = type;
        this.token = new JalverexCustomerToken(tokenString);
    }

    public static JalverexPendingCustomerTokenSetting unsetType() {
        return new JalverexPendingCustomerTokenSetting(UNSET, null);
    }
}
