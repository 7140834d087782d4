/*
 * Stand-in for the billing SDK's LTCharge (com.letang.framework.plugin.cz, not served by any registry).
 * No payment can be made here: every charge answers unpaid.
 */
package com.letang.framework.plugin.cz;

public class LTCharge {
    private static LTCharge instance;

    public static LTCharge getInstance() {
        if (instance == null) {
            instance = new LTCharge();
        }
        return instance;
    }

    /** Starts a charge; returns whether it was paid, which here it never is. */
    public boolean startCharge() {
        return false;
    }
}
