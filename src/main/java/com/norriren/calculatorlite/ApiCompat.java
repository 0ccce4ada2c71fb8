package com.norriren.calculatorlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.LocaleManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Locale;

/**
 * Compatibility helpers for newer platform APIs.
 * Each method is annotated with @TargetApi; callers check the SDK version
 * before calling them.
 */
class ApiCompat {

    /** Returns the current device SDK version. */
    @TargetApi(Build.VERSION_CODES.DONUT)
    static int getSdkInt() {
        // Reading SDK_INT sits in this class so SafeSdkVersion can catch the VerifyError on
        // platforms that lack the field.
        return Build.VERSION.SDK_INT;
    }

    /** Returns the system ClipboardManager. */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static ClipboardManager getClipboardManager(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /**
     * Returns the text of the primary clip, or null if there is no clip.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static CharSequence getClipboardText(ClipboardManager clipboard) {
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData != null) {
            // Only the first item is read. getText() is null when that item holds no text, so
            // callers can get null even when a clip exists.
            return clipData.getItemAt(0).getText();
        }
        return null;
    }

    /** Recreates the activity. */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static void recreateActivity(Activity activity) {
        activity.recreate();
    }

    /**
     * Places text on the clipboard.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static void setClipboardText(ClipboardManager clipboard, String text) {
        // The text also serves as the clip's label.
        ClipData clipData = ClipData.newPlainText(text,text);
        clipboard.setPrimaryClip(clipData);
    }

    /**
     * Sets the application-level locale using the LocaleManager API.
     *
     * @param which 1=English, 2=Spanish, anything else=system default
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    static void setAppLocale(Context context, int which) {
        // 1 and 2 pick a fixed language. Any other value sets an empty list, which returns the app
        // to the system locale.
        if (which == 1) {
            LocaleManager lm = context.getSystemService(LocaleManager.class);
            lm.setApplicationLocales(LocaleList.forLanguageTags("en"));
        } else if (which == 2) {
            LocaleManager lm = context.getSystemService(LocaleManager.class);
            lm.setApplicationLocales(LocaleList.forLanguageTags("es"));
        } else {
            LocaleManager lm = context.getSystemService(LocaleManager.class);
            lm.setApplicationLocales(LocaleList.getEmptyLocaleList());
        }
    }

    /**
     * Asynchronous SharedPreferences commit.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    static void applyEditor(SharedPreferences.Editor editor) {
        editor.apply();
    }

    /**
     * Sets the config locale; skipped on API 33+ (use setAppLocale instead).
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    static void setConfigLocale(Configuration config, Locale locale) {
        // The check runs even though the annotation says API 17. On API 33 and up the locale comes
        // from LocaleManager, so the configuration is left unchanged.
        if (AppUtils.sdkInt < Build.VERSION_CODES.TIRAMISU) {
            config.setLocale(locale);
        }
    }

    /**
     * Shows the menu item as an action bar button if space allows.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static void setShowAsAction(MenuItem item) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Sets the alpha transparency of a view.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static void setViewAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Marks the view as the label for the view with the given id.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    static void setViewLabelFor(View view, int labelForId) {
        view.setLabelFor(labelForId);
    }

    /**
     * Sets the content description for accessibility.
     */
    @TargetApi(Build.VERSION_CODES.ECLAIR)
    static void setViewContentDescription(View view, String description) {
        view.setContentDescription(description);
    }

    /**
     * Sets the tooltip text shown on hover.
     */
    @TargetApi(Build.VERSION_CODES.O)
    static void setTooltipText(Button button, String text) {
        button.setTooltipText(text);
    }

    /**
     * Returns true only if no modifier keys are pressed.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static boolean isNoModifierPressed(KeyEvent event) {
        // All five must be released. Shift is not checked, so shifted keys still count as
        // unmodified.
        return !event.isFunctionPressed()
                && !event.isCtrlPressed()
                && !event.isAltPressed()
                && !event.isMetaPressed()
                && !event.isSymPressed();
    }

    /**
     * Returns the device that originated the key event.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    static int getKeySource(KeyEvent event) {
        return event.getSource();
    }

    /**
     * Returns the BCP-47 language tags of the application-level locale.
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    static String getAppLocaleTags(Context context) {
        // An empty list means no app-level locale is set.
        LocaleManager lm = context.getSystemService(LocaleManager.class);
        return lm.getApplicationLocales().toLanguageTags();
    }

    /**
     * Disables touchscreen focus-blocking on the action bar container and
     * the action bar, if they exist.
     */
    @TargetApi(Build.VERSION_CODES.O)
    static void disableTouchscreenFocusBlocking(Activity activity) {
        try {
            // These ids are looked up by name because they may not exist. getIdentifier returns 0
            // when a name is missing.
            int containerId = activity.getResources()
                    .getIdentifier("action_bar_container", "id", "android");
            int abId = activity.getResources()
                    .getIdentifier("action_bar", "id", "android");
            // A null view or a view that is not a ViewGroup throws here. The empty catch then
            // leaves focus behaviour as it was.
            if (containerId != 0)
                ((ViewGroup) activity.findViewById(containerId))
                        .setTouchscreenBlocksFocus(false);
            if (abId != 0)
                ((ViewGroup) activity.findViewById(abId))
                        .setTouchscreenBlocksFocus(false);
        } catch (Exception ignored) {}
    }

}
