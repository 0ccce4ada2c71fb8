/*
 * Settings screen for the app language and the key click volume, both kept in the private
 * "settings" preferences. On API 33+ the language is read from and written to the app locale
 * through LocaleManager, and below that to the "lang" key. Each volume change is saved as soon as
 * the slider moves. onCreate records the stored values, and onWindowFocusChanged compares them on
 * a later focus gain, recreating the screen when they differ.
 */
package com.norriren.calculatorlite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.SeekBar;

public class SettingsActivity extends Activity {
    private SharedPreferences sp;
    /**
     * The "lang" value read in onCreate, -1 when unset; below API 33 it is compared on focus gain,
     * and on API 33+ it stays 0 and is not used.
     */
    private int language;
    /**
     * Volume read in onCreate, used as the baseline for detecting a saved change.
     */
    private int clickVolume;
    /**
     * Stays false until the first focus callback, so the focus gain right after creation never
     * triggers a recreation.
     */
    private boolean windowFocusSeen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        AppUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("settings",MODE_PRIVATE);
        AppUtils.applyLanguage(this, sp, R.string.settings);
        setContentView(R.layout.activity_settings);
        // On API 33+ the locale is handled by LocaleManager instead.
        if (AppUtils.sdkInt < Build.VERSION_CODES.TIRAMISU)
            language = sp.getInt("lang", -1);
        clickVolume = sp.getInt("CLICK_VOLUME", 50);

        // The language buttons stand in the order of the stored values: 0 device, 1 English,
        // 2 Spanish. An app locale of "" (none set) means the device language.
        final RadioGroup languageGroup = findViewById(R.id.rdgLanguage);
        // An unset value of -1 becomes 0, the device-language button.
        int shownLanguage = Math.max(language, 0);
        if (AppUtils.sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            String tags = ApiCompat.getAppLocaleTags(this);
            // For example, tags "es-MX" give 2, "en-US" give 1, and "" gives 0.
            shownLanguage = tags.startsWith("es") ? 2 : tags.startsWith("en") ? 1 : 0;
        }
        // The button is checked before the listener is attached, so setting the initial state
        // writes nothing.
        languageGroup.check(languageGroup.getChildAt(shownLanguage).getId());
        languageGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The button's position becomes the stored value, matching the 1 and 2 that
                // setAppLocale expects.
                int which = group.indexOfChild(group.findViewById(checkedId));
                if (AppUtils.sdkInt >= Build.VERSION_CODES.TIRAMISU)
                    ApiCompat.setAppLocale(SettingsActivity.this, which);
                else
                    sp.edit().putInt("lang", which).commit();
            }
        });

        SeekBar volumeBar = findViewById(R.id.skbClickVolume);
        // Progress is set before the listener is attached, so the initial value is not written
        // back.
        volumeBar.setProgress(clickVolume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag calls this for every step, so from API 9 the value is stored with apply,
                // which writes to disk off the main thread.
                if (AppUtils.sdkInt >= Build.VERSION_CODES.GINGERBREAD)
                    ApiCompat.applyEditor(sp.edit().putInt("CLICK_VOLUME", progress));
                else
                    sp.edit().putInt("CLICK_VOLUME", progress).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        if (AppUtils.sdkInt >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            ApiCompat.setViewLabelFor(findViewById(R.id.txtClickVolume), R.id.skbClickVolume);
        windowFocusSeen = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // For example, a volume read as 50 and then saved as 70 differs, so the screen is rebuilt
        // and onCreate reads the new values.
        if(windowFocusSeen && hasFocus && ((AppUtils.sdkInt < Build.VERSION_CODES.TIRAMISU && language!=sp.getInt("lang",-1)) || clickVolume!=sp.getInt("CLICK_VOLUME",50))) {
            if(AppUtils.sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
                ApiCompat.recreateActivity(this);
            } else {
                // Below API 11 the restart is done by starting a new instance and finishing this
                // one.
                startActivity(new Intent(this, getClass()));
                finish();
            }
        }
        windowFocusSeen = true;
    }
}
