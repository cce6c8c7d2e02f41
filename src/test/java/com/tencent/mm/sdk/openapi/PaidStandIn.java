package com.tencent.mm.sdk.openapi;

/**
 * Test code only: sets the WeChat stand-in's package-private answer for a paid-order test.
 */
public final class PaidStandIn {
    public static void set(boolean paid) {
        WXApiStandIn.paid = paid;
    }
}
