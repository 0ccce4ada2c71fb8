/*
 * Reads the device SDK level through ApiCompat, parsing the older string field instead if that
 * call fails verification.
 */
package com.norriren.calculatorlite;

import android.os.Build;

class SafeSdkVersion {
    static int getSdkVersionSafe() {
        int version;
        try {
            version = ApiCompat.getSdkInt();
        } catch (java.lang.VerifyError ignored) {
            version = Integer.parseInt(Build.VERSION.SDK);
        }
        return version;
    }
}
