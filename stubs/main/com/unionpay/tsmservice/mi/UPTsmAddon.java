/*
 * Stand-in for the payment SDK's UPTsmAddon, whose TSM service app can't be had here: only the members that
 * UPTsmAddon$1 calls. Each keeps the number of times it was reached, for a caller in this package to see.
 */
package com.unionpay.tsmservice.mi;

public class UPTsmAddon {
    static int access3700Calls = 0;
    static int access4200Calls = 0;

    static void access$3700() {
        access3700Calls++;
    }

    static void access$4200() {
        access4200Calls++;
    }
}
