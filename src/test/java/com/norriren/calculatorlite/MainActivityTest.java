/*
 * Drives MainActivity under Robolectric through button clicks, virtual-keyboard key events and
 * menu items, then reads the input and result views, the clipboard, toasts, dialogs and started
 * intents. Each test first runs prepareHost, which records every created ShadowMediaPlayer in the
 * static players list so assertSound can inspect the newest one. It also sets the eula preference,
 * so the first-start dialog does not appear. launch runs the full activity start-up with an
 * optional input extra, and the static helpers are reused by SettingsActivityTest.
 */
package com.norriren.calculatorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RealTabHost.class, Host.RealTabSpec.class})
public class MainActivityTest {
    // Static so that the create listener and SettingsActivityTest share one list; prepareHost
    // clears it because static state outlives each test.
    static final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final Context app = RuntimeEnvironment.getApplication();
    // Same file name, with mode 0 (private), that AboutActivity reads, so tests edit the app's
    // real settings.
    private final SharedPreferences settings = app.getSharedPreferences("settings", 0);

    @Before
    public void knowTheHost() {
        prepareHost();
    }

    /** Shared by the activity tests: sounds known and logged, the first-start dialog accepted. */
    static void prepareHost() {
        Host.knowSounds();
        players.clear();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // commit writes synchronously, so the flag is stored before launch creates the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("eula", true).commit();
    }

    static ActivityController<MainActivity> launch(String input) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // setup() runs create, start, postCreate, resume and visible in turn; a null input adds no
        // extra.
        return Robolectric.buildActivity(MainActivity.class, input == null ? intent : intent.putExtra("input", input)).setup();
    }

    static void press(Activity activity, int... keys) {
        for (int key : keys) {
            // performClick runs the view's click listener directly, the same path a tap takes.
            activity.findViewById(key).performClick();
        }
    }

    static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    /** The sound of the last key: which res/raw file, at what volume. */
    static void assertSound(int sound, float volume) {
        // Only the newest player is checked; if none was created, get throws
        // IndexOutOfBoundsException.
        ShadowMediaPlayer last = players.get(players.size() - 1);
        String uri = "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + sound;
        assertEquals(DataSource.toDataSource(uri), last.getDataSource());
        // Only the left channel is compared, within 0.001 to allow for float rounding.
        assertEquals(volume, last.getLeftVolume(), 0.001f);
    }

    private void type(Activity activity, String keys) {
        // The virtual keyboard map turns each character into the key events that type it.
        KeyCharacterMap keyboard = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (KeyEvent event : keyboard.getEvents(keys.toCharArray())) {
            // Marked as keyboard input, like the Enter event built by hand in
            // hardwareKeysClickTheMatchingButtons.
            event.setSource(InputDevice.SOURCE_KEYBOARD);
            activity.dispatchKeyEvent(event);
        }
    }

    private int tint(Activity activity, int key) {
        // The key's ripple background hands its colour filter on to its first layer.
        LayerDrawable background = (LayerDrawable) activity.findViewById(key).getBackground();
        // A first layer without a PorterDuff colour filter makes this cast or call throw, failing
        // the test instead of returning a wrong colour.
        return ((PorterDuffColorFilter) background.getDrawable(0).getColorFilter()).getColor();
    }

    private void registerViewer(String uri) {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        // Without such an entry the package manager resolves no activity for the view intent; the
        // first-start dialog and buyFull tests rely on that default.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), viewer);
    }

    @Test
    public void launchShowsTabsTintedKeysAndTheInputExtra() {
        MainActivity activity = launch("2+3").get();
        assertEquals("2+3", text(activity, R.id.txtInput));
        assertEquals("5", text(activity, R.id.txtResult));
        // Two tabs show that the real TabHost code ran under Host's shadows.
        assertEquals(2, ((TabHost) activity.findViewById(R.id.tabHost)).getTabWidget().getTabCount());
        assertEquals(R.style.AppThemeLight, activity.getThemeResId());
        assertEquals(app.getColor(R.color.buttonsDigits), tint(activity, R.id.btnSeven));
        assertEquals(app.getColor(R.color.buttonsAdvanced), tint(activity, R.id.btnSin));
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeKeepsTheDarkThemeAndDarkKeyColours() {
        MainActivity activity = launch(null).get();
        assertNotEquals(R.style.AppThemeLight, activity.getThemeResId());
        assertEquals(app.getColor(R.color.buttonsDigitsDark), tint(activity, R.id.btnSeven));
        assertEquals(app.getColor(R.color.buttonsAdvancedDark), tint(activity, R.id.btnSin));
    }

    @Test
    public void recreationKeepsInputAndTab() {
        ActivityController<MainActivity> controller = launch(null);
        press(controller.get(), R.id.btnOne, R.id.btnDecimal, R.id.btnFive);
        ((TabHost) controller.get().findViewById(R.id.tabHost)).setCurrentTab(1);
        // recreate saves instance state, then destroys and rebuilds the activity, so the input and
        // tab survive only if they are saved and restored.
        controller.recreate();
        assertEquals("1.5", text(controller.get(), R.id.txtInput));
        assertEquals(1, ((TabHost) controller.get().findViewById(R.id.tabHost)).getCurrentTab());
    }

    @Test
    public void onlyAnOkResultUnderRequestCodeOneLoadsItsInput() {
        MainActivity activity = launch(null).get();
        // Code 2 with OK and code 1 with CANCELED are both ignored; the empty input shows that
        // neither 7 nor 8 was loaded.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().putExtra("input", "7"));
        activity.onActivityResult(1, Activity.RESULT_CANCELED, new Intent().putExtra("input", "8"));
        assertEquals("", text(activity, R.id.txtInput));
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("input", "9"));
        assertEquals("9", text(activity, R.id.txtInput));
    }

    @Test
    public void firstStartDialogShowsAboutUntilOkIsPressed() {
        // Clearing removes the eula flag set in prepareHost, so this launch shows the dialog.
        settings.edit().clear().commit();
        MainActivity activity = launch(null).get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Version 1.2", ((TextView) dialog.findViewById(R.id.txtVersion)).getText().toString());
        // No viewer is registered, so the dialog takes the plain website text branch.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.txtWebsite).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btnWebsite).getVisibility());
        type(activity, "5");
        assertEquals("", text(activity, R.id.txtInput));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper before the preference is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings.getBoolean("eula", false));
        // Reset so getLatestAlertDialog reports only a dialog shown by the second launch.
        ShadowAlertDialog.reset();
        launch(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void keysAppendTheirTextWithAClick() {
        MainActivity activity = launch(null).get();
        press(activity, R.id.btnTwo, R.id.btnMultiply, R.id.btnSin, R.id.btnPi);
        assertEquals("2×sin(π", text(activity, R.id.txtInput));
        // 0.5 is the default click volume of 50 seen in SettingsActivityTest, scaled by 100.
        assertSound(R.raw.click, 0.5f);
    }

    @Test
    public void refusedKeysPlayTheErrorSoundAndChangeNothing() {
        MainActivity activity = launch(null).get();
        // Factorial with nothing before it is refused.
        press(activity, R.id.btnFactorial);
        assertSound(R.raw.error, 0.5f);
        // In this run, ')' and '^' right after '(', the second '.' in "1." and the second '÷'
        // leave no mark, giving (1.÷; the last error sound comes from the repeated ÷.
        press(activity, R.id.btnParLeft, R.id.btnParRight, R.id.btnCircumflexAccent, R.id.btnOne,
                R.id.btnDecimal, R.id.btnDecimal, R.id.btnDivide, R.id.btnDivide);
        assertSound(R.raw.error, 0.5f);
        assertEquals("(1.÷", text(activity, R.id.txtInput));
    }

    @Test
    public void multiplyAndDivideReplaceATrailingOperator() {
        MainActivity activity = launch(null).get();
        // The trailing + is replaced by ×, so 5+× never appears.
        press(activity, R.id.btnFive, R.id.btnAdd, R.id.btnMultiply);
        assertEquals("5×", text(activity, R.id.txtInput));
        press(activity, R.id.btnSubtract, R.id.btnDivide);
        assertEquals("5÷", text(activity, R.id.txtInput));
    }

    @Test
    public void minusAfterEIsTheExponentSign() {
        // Launching with 1E puts the input inside an exponent, so minus is the exponent's sign:
        // 1E-3×2 = 0.001×2 = 0.002, written with an ASCII hyphen.
        MainActivity activity = launch("1E").get();
        press(activity, R.id.btnSubtract, R.id.btnThree, R.id.btnMultiply, R.id.btnTwo);
        assertEquals("1E-3×2", text(activity, R.id.txtInput));
        assertEquals("0.002", text(activity, R.id.txtResult));
    }

    @Test
    public void aKeyReplacesAnErrorTextInTheInput() {
        MainActivity activity = launch("1÷0").get();
        press(activity, R.id.btnEqual);
        assertEquals(app.getString(R.string.undefined), text(activity, R.id.txtInput));
        // The next digit starts a fresh input instead of appending to the error text.
        press(activity, R.id.btnSeven);
        assertEquals("7", text(activity, R.id.txtInput));
    }

    @Test
    public void aKeyPastTheMaximumLengthIsRefusedWithAToast() {
        // With a limit of N, N−1 ones are launched, and the key that would make the input N
        // characters long is refused.
        String full = "1".repeat(app.getResources().getInteger(R.integer.maxInputLength) - 1);
        MainActivity activity = launch(full).get();
        press(activity, R.id.btnTwo);
        assertEquals(full, text(activity, R.id.txtInput));
        assertEquals(app.getString(R.string.maxInputLength), ShadowToast.getTextOfLatestToast());
        assertSound(R.raw.error, 0.5f);
    }

    @Test
    public void resultFollowsEveryChangeAndNamesErrors() {
        MainActivity activity = launch(null).get();
        press(activity, R.id.btnOne, R.id.btnDivide, R.id.btnFour);
        assertEquals("0.25", text(activity, R.id.txtResult));
        // Delete drops the 4 and 0 is typed, so the input is 1÷0.
        press(activity, R.id.btnDelete, R.id.btnZero);
        assertEquals(app.getString(R.string.undefined), text(activity, R.id.txtResult));
        press(activity, R.id.btnClear, R.id.btnZero, R.id.btnDivide, R.id.btnZero);
        assertEquals(app.getString(R.string.indeterminate), text(activity, R.id.txtResult));
        // Two deletes leave 0, and ^0 makes 0^0.
        press(activity, R.id.btnDelete, R.id.btnDelete, R.id.btnCircumflexAccent, R.id.btnZero);
        assertEquals(app.getString(R.string.indeterminate), text(activity, R.id.txtResult));
        // A trailing + leaves the expression incomplete.
        press(activity, R.id.btnClear, R.id.btnTwo, R.id.btnAdd);
        assertEquals(app.getString(R.string.syntaxError), text(activity, R.id.txtResult));
    }

    @Test
    public void equalsDeleteAndClearEditTheInput() {
        MainActivity activity = launch(null).get();
        View clear = activity.findViewById(R.id.btnClear);
        View delete = activity.findViewById(R.id.btnDelete);
        // Both edit keys start disabled on empty input and are enabled once there is text, as
        // checked again after the clear.
        assertFalse(clear.isEnabled() || delete.isEnabled());
        press(activity, R.id.btnTwo, R.id.btnMultiply, R.id.btnThree, R.id.btnEqual);
        assertEquals("6", text(activity, R.id.txtInput));
        // = moves the value 6 into the input and empties the result line.
        assertEquals("", text(activity, R.id.txtResult));
        press(activity, R.id.btnMultiply, R.id.btnLn);
        assertEquals("6×ln(", text(activity, R.id.txtInput));
        // ln( came in from one key, and a single delete removes it whole.
        press(activity, R.id.btnDelete);
        assertEquals("6×", text(activity, R.id.txtInput));
        assertTrue(clear.isEnabled() && delete.isEnabled());
        press(activity, R.id.btnClear);
        assertEquals("", text(activity, R.id.txtInput));
        assertFalse(clear.isEnabled() || delete.isEnabled());
    }

    @Test
    public void copyPutsInputAndResultOnTheClipboard() {
        MainActivity activity = launch("2+3").get();
        shadowOf(activity).clickMenuItem(R.id.itmCopy);
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Copy joins input and result as "input = result".
        assertEquals("2+3 = 5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A successful copy shows no toast.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void pasteTakesTheNumberOnTheRightOfOneEqualsSign() {
        MainActivity activity = launch(null).get();
        // The text right of the only = is taken, and its comma decimal point becomes a dot: 5,5
        // becomes 5.5.
        paste(activity, "2 + 3 = 5,5");
        assertEquals("5.5", text(activity, R.id.txtInput));
    }

    @Test
    public void pasteOfNoNumberToastsAndKeepsTheInput() {
        MainActivity activity = launch("7").get();
        // 2+3= has nothing after =, and 1=2=3 has more than one =, so neither gives a number.
        for (String clip : new String[]{"2+3=", "1=2=3"}) {
            // Reset per clip so each check sees only the toast from that paste.
            ShadowToast.reset();
            paste(activity, clip);
            assertEquals(app.getString(R.string.pasteErrorToast), ShadowToast.getTextOfLatestToast());
        }
        assertEquals("7", text(activity, R.id.txtInput));
    }

    private void paste(Activity activity, String clip) {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", clip));
        shadowOf(activity).clickMenuItem(R.id.itmPaste);
    }

    @Test
    public void hardwareKeysClickTheMatchingButtons() {
        MainActivity activity = launch(null).get();
        type(activity, "2+3*4");
        // '*' typed as × gives 2+3×4, and this single ACTION_UP Enter acts as =, putting 14 in the
        // input.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 0,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, 0, InputDevice.SOURCE_KEYBOARD));
        assertEquals("14", text(activity, R.id.txtInput));
    }

    @Test
    public void inKeyModeTwoKeysOpenTheKeyModeDialogWhoseButtonsStoreTheMode() {
        // With keyMode 2 the first typed key opens the key-mode dialog with Nav checked, and
        // choosing Typing stores mode 1.
        settings.edit().putInt("keyMode", 2).commit();
        MainActivity activity = launch(null).get();
        type(activity, "5");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((RadioButton) dialog.findViewById(R.id.rdbNav)).isChecked());
        dialog.findViewById(R.id.rdbTyping).performClick();
        assertEquals(1, settings.getInt("keyMode", 0));
        dialog.dismiss();
        // Once the dialog is dismissed, mode 1 lets the same key type a 5.
        type(activity, "5");
        assertEquals("5", text(activity, R.id.txtInput));
    }

    @Test
    public void aboutShowsTheVersionAndTheWebsiteButton() {
        String site = app.getString(R.string.ojanenSite);
        // Registering a viewer first makes AboutActivity take the button branch.
        registerViewer(site);
        MainActivity main = launch(null).get();
        shadowOf(main).clickMenuItem(R.id.itmAbout);
        // The menu only starts an intent, and Robolectric does not launch it, so the about
        // activity is built from that intent by hand.
        Intent started = shadowOf(main).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started).setup().get();
        assertEquals("Version 1.2", text(about, R.id.txtVersion));
        assertEquals(View.GONE, about.findViewById(R.id.txtWebsite).getVisibility());
        press(about, R.id.btnWebsite);
        assertEquals(Uri.parse(site), shadowOf(about).getNextStartedActivity().getData());
    }

    @Test
    public void buyFullOpensTheStoreLinkOrToasts() {
        MainActivity activity = launch(null).get();
        // No viewer is registered yet, so the first click shows the link error toast; after
        // registering one, the second click starts the store intent.
        shadowOf(activity).clickMenuItem(R.id.itmBuyFull);
        assertEquals(app.getString(R.string.linkError), ShadowToast.getTextOfLatestToast());
        String store = app.getString(R.string.storeLink);
        registerViewer(store);
        shadowOf(activity).clickMenuItem(R.id.itmBuyFull);
        assertEquals(Uri.parse(store), shadowOf(activity).getNextStartedActivity().getData());
    }
}
