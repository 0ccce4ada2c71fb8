/*
 * Runs the app once the way a program would and prints its final state. It does not set the eula
 * preference or record players, so it works on a fresh preference store as well as on one where
 * eula is already set. With no keys property an empty string is typed, and the output shows the
 * state right after launch.
 */
package com.norriren.calculatorlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (see README), kept out of the normal test run: Robolectric, as the Android
 * host, launches MainActivity, OK is pressed on the first-start dialog, the characters of
 * -Dkeys=... are typed as hardware-keyboard presses, and the input and result views are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RealTabHost.class, Host.RealTabSpec.class})
public class StartApp {

    @Test
    public void start() {
        Host.knowSounds();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog startupDialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog appears only while eula is unset, so a null or hidden dialog means the keys
        // can go straight in.
        if (startupDialog != null && startupDialog.isShowing()) {
            startupDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        KeyCharacterMap keyboard = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        // getEvents returns null for characters the virtual keyboard cannot type, and this loop
        // then throws a NullPointerException.
        for (KeyEvent event : keyboard.getEvents(System.getProperty("keys", "").toCharArray())) {
            event.setSource(InputDevice.SOURCE_KEYBOARD);
            activity.dispatchKeyEvent(event);
        }
        // Idling runs whatever the key events posted to the main looper before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("input:  " + ((TextView) activity.findViewById(R.id.txtInput)).getText());
        System.out.println("result: " + ((TextView) activity.findViewById(R.id.txtResult)).getText());
    }
}
