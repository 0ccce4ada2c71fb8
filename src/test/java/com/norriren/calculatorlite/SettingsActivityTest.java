/*
 * Checks that SettingsActivity choices reach the main screen and the system locale. It opens
 * settings from MainActivity's menu, changes the click-volume SeekBar or a language radio button,
 * then checks key sounds, LocaleManager or the decimal separator shown. It reuses
 * MainActivityTest's helpers and host setup, so the players list is shared.
 */
package com.norriren.calculatorlite;

import static com.norriren.calculatorlite.MainActivityTest.assertSound;
import static com.norriren.calculatorlite.MainActivityTest.launch;
import static com.norriren.calculatorlite.MainActivityTest.players;
import static com.norriren.calculatorlite.MainActivityTest.press;
import static com.norriren.calculatorlite.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocaleManager;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RealTabHost.class, Host.RealTabSpec.class})
public class SettingsActivityTest {

    @Before
    public void knowTheHost() {
        MainActivityTest.prepareHost();
    }

    private SettingsActivity openSettings(ActivityController<MainActivity> main) {
        shadowOf(main.get()).clickMenuItem(R.id.itmSettings);
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        // Main is paused here and resumed by each test after the change, the lifecycle order of
        // leaving for settings and coming back.
        main.pause();
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    @Test
    public void clickVolumeChosenInSettingsIsWhatKeysPlayAt() {
        ActivityController<MainActivity> main = launch(null);
        SeekBar volume = openSettings(main).findViewById(R.id.skbClickVolume);
        assertEquals(50, volume.getProgress());
        // Progress 30 gives 0.3 on the next click, just as 50 gave 0.5.
        volume.setProgress(30);
        main.resume();
        press(main.get(), R.id.btnOne);
        assertSound(R.raw.click, 0.3f);

        ((SeekBar) openSettings(main).findViewById(R.id.skbClickVolume)).setProgress(0);
        main.resume();
        // The input is 1 from the earlier press, so 2, × and a refused second × give 12×; at
        // volume 0 none of the three creates a player, not even the error sound.
        int created = players.size();
        press(main.get(), R.id.btnTwo, R.id.btnMultiply, R.id.btnMultiply);
        assertEquals("12×", text(main.get(), R.id.txtInput));
        assertEquals(created, players.size());
    }

    @Test
    public void languageChoiceReachesLocaleManager() {
        LocaleManager locales = RuntimeEnvironment.getApplication().getSystemService(LocaleManager.class);
        // Built without an intent, straight from Robolectric.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.rdbDeviceLanguage)).isChecked());
        press(settings, R.id.rdbSpanish);
        // Choosing Spanish sets the app locales to the tag es, and choosing device language below
        // clears them to an empty list.
        assertEquals("es", locales.getApplicationLocales().toLanguageTags());

        // A fresh settings activity reads the stored choice back, so Spanish shows as checked.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((RadioButton) settings.findViewById(R.id.rdbSpanish)).isChecked());
        press(settings, R.id.rdbDeviceLanguage);
        assertEquals("", locales.getApplicationLocales().toLanguageTags());
    }

    @Test
    @Config(qualifiers = "es")
    public void spanishMainScreenShowsACommaAsDecimalPoint() {
        // Under the es qualifier the decimal key shows a comma in both lines: 1,5÷2 gives 0,75.
        MainActivity main = launch(null).get();
        press(main, R.id.btnOne, R.id.btnDecimal, R.id.btnFive, R.id.btnDivide, R.id.btnTwo);
        assertEquals("1,5÷2", text(main, R.id.txtInput));
        assertEquals("0,75", text(main, R.id.txtResult));
    }
}
