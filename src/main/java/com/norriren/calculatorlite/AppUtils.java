/*
 * Activity helpers keyed on the API level held in sdkInt. Below API 33, a stored "lang" preference
 * selects a locale that is pushed into the activity's resources. The other helpers open the store
 * page, tie two radio buttons to the "keyMode" preference and to MainActivity.keyMode, and pick
 * the light theme unless night mode is on.
 */
package com.norriren.calculatorlite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import java.util.Locale;

class AppUtils {
    /**
     * Read once when the class loads; every version check in this file and in StartupDialogBuilder
     * compares against it.
     */
    static final int sdkInt = SafeSdkVersion.getSdkVersionSafe();

    @SuppressWarnings({"deprecation", "UnusedReturnValue"})
    static void applyLanguage(Activity activity, SharedPreferences settings, int titleId) {
        if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
            int languageValue = settings.getInt("lang", -1);

            if (languageValue == 2) {
                setLocale(activity, "es");

                if (titleId != -1)
                    activity.setTitle(titleId);
            } else if (languageValue == 1) {
                setLocale(activity, "en");

                if (titleId != -1)
                    activity.setTitle(titleId);
            } else if (languageValue == 0) {
                setLocale(activity, "");

                if (titleId != -1)
                    activity.setTitle(titleId);

                settings.edit().putInt("lang", -1).commit();
            }
        }
    }

    @SuppressWarnings("deprecation")
    static void setLocale(Activity activity, String lang) {
        if (sdkInt < Build.VERSION_CODES.TIRAMISU) {
            String deviceLang = Locale.getDefault().getLanguage();
            Resources resources = activity.getResources();
            Configuration config = resources.getConfiguration();

            if (!lang.equals("") && !config.locale.getLanguage().equals(lang) || lang.equals("") && !config.locale.getLanguage().equals(deviceLang)) {
                Locale locale;

                if (lang.equals(""))
                    locale = new Locale(deviceLang);
                else
                    locale = new Locale(lang);

                if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                    ApiCompat.setConfigLocale(config, locale);
                else
                    config.locale = locale;

                resources.updateConfiguration(config, resources.getDisplayMetrics());
            }
        }
    }

    /**
     * startActivity throws ActivityNotFoundException when nothing handles the intent, so that case
     * shows the linkError toast instead.
     */
    static void openStoreLink(Context context) {
        final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.storeLink)));

        if (storeIntent.resolveActivity(context.getPackageManager()) == null)
            Toast.makeText(context, context.getString(R.string.linkError), Toast.LENGTH_SHORT).show();
        else
            context.startActivity(storeIntent);
    }

    static void bindKeyModeButtons(
            RadioButton navigationButton,
            RadioButton typingButton,
            SharedPreferences settings) {
        // keyMode 2 checks navigationButton, and 1 (the default) checks typingButton. Both
        // listeners share one editor and also set the static MainActivity.keyMode.
        int keyModeValue = settings.getInt("keyMode", 1);
        final SharedPreferences.Editor editor = settings.edit();

        // A stored value other than 1 or 2 leaves both buttons unchecked.
        if (keyModeValue == 2)
            navigationButton.setChecked(true);

        navigationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putInt("keyMode", 2);

                // From Gingerbread on, the editor goes through ApiCompat.applyEditor; older
                // releases commit synchronously.
                if (sdkInt >= Build.VERSION_CODES.GINGERBREAD)
                    ApiCompat.applyEditor(editor);
                else {
                    editor.commit();
                }

                MainActivity.keyMode = 2;
            }
        });

        if (keyModeValue == 1)
            typingButton.setChecked(true);

        typingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.putInt("keyMode", 1);

                if (sdkInt >= Build.VERSION_CODES.GINGERBREAD)
                    ApiCompat.applyEditor(editor);
                else {
                    editor.commit();
                }

                MainActivity.keyMode = 1;
            }
        });

    }

    /**
     * Returns true only on API 8 or later with night mode on, and in that case keeps the
     * activity's declared theme. Otherwise it applies AppThemeLight, which affects only views
     * inflated afterwards.
     */
    static boolean applyTheme(Activity activity) {
        boolean darkMode;

        if (sdkInt >= Build.VERSION_CODES.FROYO && NightMode.isNightMode(activity.getResources().getConfiguration())) {
            darkMode = true;
        }
        else {
            activity.setTheme(R.style.AppThemeLight);
            darkMode = false;
        }

        return darkMode;
    }
}
