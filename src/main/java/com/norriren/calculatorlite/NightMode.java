/*
 * Reports whether a configuration's night bits in uiMode say night-yes; night-no and undefined
 * both give false.
 */
package com.norriren.calculatorlite;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;

class NightMode {
    @TargetApi(Build.VERSION_CODES.FROYO)
    static boolean isNightMode(Configuration configuration) {
        boolean isNightMode = false;

        switch (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                isNightMode = true;
                break;
        }

        return isNightMode;
    }
}
