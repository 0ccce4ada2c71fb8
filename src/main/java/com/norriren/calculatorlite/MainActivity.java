/*
 * Runs the calculator's main screen: keypad buttons and hardware keys add tokens to an input
 * string, and every change re-evaluates that string through ExpressionEngine and shows the
 * expression and its result. bindKey checks each key press against the end of the current input
 * before appendInput adds it. updateDisplay is the shared refresh: it recomputes result, formats
 * both texts with the local decimal separator, and enables or disables the clear, delete and copy
 * controls. dispatchKeyEvent turns key releases on a physical keyboard into performClick calls on
 * the same buttons, so typed and tapped input go through one path. The input is always stored with
 * '.' as the decimal point, and it is saved, restored, pasted and copied through
 * onSaveInstanceState, onCreate and the options menu.
 */
package com.norriren.calculatorlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;

import ch.obermuhlner.math.big.BigDecimalMath;

public class MainActivity extends BaseActivity {

    /**
     * Expression as typed, always with '.' as the decimal point; decimalSeparator is swapped in
     * only when the text is shown or copied, and swapped back when text comes in from outside.
     */
    private String input = "";
    /**
     * Last evaluation shown under the input: a value, one of the three error texts, or blank when
     * it would add nothing. Only updateDisplay and the clear button write it.
     */
    private String result = "";
    /**
     * Assigned in onCreateOptionsMenu, so it stays null until the menu exists; updateDisplay
     * checks for null before toggling it.
     */
    private MenuItem copyMenuItem;
    /**
     * Only one of this and clipboardManager is set, chosen by API level in onCreate; paste and
     * copy pick the matching one with the same API test.
     */
    private android.text.ClipboardManager legacyClipboard;
    private android.content.ClipboardManager clipboardManager;
    private TabHost tabHost;
    private HorizontalScrollView inputScroll;
    /**
     * Both dialog fields are checked in dispatchKeyEvent, so hardware keys are left to the default
     * handling while either dialog is showing.
     */
    private AlertDialog startupDialog;
    private AlertDialog keyModeDialog;
    private SharedPreferences preferences;
    private ExpressionEngine engine;
    /**
     * The three error texts are read from resources in onCreate; appendInput compares the input
     * against them, so an error committed with equals is wiped by the next key.
     */
    private String undefinedText;
    private String indeterminateText;
    private String syntaxErrorText;
    /**
     * Percentage from the "CLICK_VOLUME" preference; playKeySound divides it by 100, and 0 turns
     * key sounds off.
     */
    private int clickVolume = 50;
    private boolean darkTheme = true;
    /**
     * Replaced in onCreate with the localized decimal mark from resources; '.' is only the value
     * before that.
     */
    private String decimalSeparator = ".";
    /**
     * Static and read from the "keyMode" preference in onCreate, default 1. With 1, recognized
     * keyboard keys press the matching buttons; with any other value they open the keyboard mode
     * dialog instead.
     */
    static int keyMode = 1;
    /**
     * Static tint colors, chosen in onCreate from the API level and the theme.
     */
    private static int advancedColor;
    private static int digitColor;

    /**
     * Equals action: the shown result becomes the new input. A blank result leaves the input
     * untouched. An error text is copied into the input as well, and appendInput clears it again
     * on the next key.
     */
    private void commitResult() {
        if (!result.equals("")) {
            input = result;
            updateDisplay();
            scrollInputToEnd();
        }
    }

    /**
     * Gives a button the shared keypad behaviour; key is the exact token appended, such as "sin("
     * or "×". The system click sound is turned off because playKeySound plays its own click or
     * error sound. Calling this again on the same button replaces its listener, which
     * updateOperatorButtons relies on.
     */
    private void bindKey(Button button, final String key) {
        button.setSoundEffectsEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean maxInputLengthExceeded = false;
                // The limit counts the key together with the current input. If the limit were 50,
                // a 46-character input plus "cos(" would make 50, which is not below 50, so the
                // key is refused and the toast is shown.
                if ((key + input).length() < getResources().getInteger(R.integer.maxInputLength)) {
                    // Refused keys: a second '.', '×' or '÷' right after the same symbol, and '×',
                    // '÷', '!', '^' or ')' on empty input or right after '('. These only play the
                    // error sound and leave the input unchanged. Only the end of the input is
                    // checked, so "1.2" followed by '.' is accepted.
                    if ((input.endsWith(".") && key.equals(".")) ||
                            (input.endsWith("×") && key.equals("×")) ||
                            (input.endsWith("÷") && key.equals("÷")) ||
                            (input.endsWith("(") || input.equals("")) && (key.equals("×") || key.equals("÷") || key.equals("!") || key.equals("^") || key.equals(")"))) {
                        playKeySound(false);
                    } else {
                        playKeySound(true);
                        // A '×' or '÷' typed after an operator takes its place instead of
                        // stacking. For example, "5+" followed by '×' becomes "5×", and "5×"
                        // followed by '÷' becomes "5÷".
                        if ((input.endsWith("×") && key.equals("÷")) ||
                                (input.endsWith("÷") && key.equals("×")) ||
                                (input.endsWith("+") && key.equals("×")) ||
                                (input.endsWith("+") && key.equals("÷")) ||
                                (input.endsWith("−") && key.equals("×")) ||
                                (input.endsWith("−") && key.equals("÷"))) {
                            // A sign that follows '×' or '÷' is removed together with it, so "5×−"
                            // followed by '÷' becomes "5÷" rather than "5×÷".
                            if (input.endsWith("×−") || input.endsWith("×+") || input.endsWith("÷−") || input.endsWith("÷+")) {
                                input = input.substring(0, input.length() - 2);
                            } else {
                                input = input.substring(0, input.length() - 1);
                            }
                        }
                        // A minus right after 'E' is stored as the ASCII '-' instead of the '−'
                        // operator character. For example, "1E" followed by the minus key gives
                        // "1E-".
                        if (key.equals("−") && input.endsWith("E")) {
                            appendInput("-");
                        } else {
                            appendInput(key);
                        }
                    }
                } else {
                    maxInputLengthExceeded = true;
                }
                // Reached only by the length check; the error sound and toast replace the key.
                if (maxInputLengthExceeded) {
                    playKeySound(false);
                    Toast.makeText(MainActivity.this, getString(R.string.maxInputLength), Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * If the input holds an error text that commitResult put there, it is dropped first, so
     * pressing '7' after an error gives "7". The input is then redrawn and scrolled to its end.
     */
    private void appendInput(String string) {
        if (input.equals(undefinedText) || input.equals(indeterminateText) || input.equals(syntaxErrorText)) {
            input = "";
        }
        input += string;
        updateDisplay();
        scrollInputToEnd();
    }

    /**
     * Creates a new MediaPlayer for each press: the click sound for accepted keys and the error
     * sound for refused ones. Both channels play at clickVolume/100, so 50 gives 0.5. The
     * completion listener resets and releases each player when its sound ends. Nothing is created
     * at volume 0.
     */
    private void playKeySound(boolean clickSound) {
        if (clickVolume > 0) {
            final MediaPlayer keySoundPlayer;
            if (clickSound) {
                keySoundPlayer = MediaPlayer.create(this, R.raw.click);
            } else {
                keySoundPlayer = MediaPlayer.create(this, R.raw.error);
            }
            keySoundPlayer.setVolume(clickVolume / 100f, clickVolume / 100f);
            keySoundPlayer.start();
            keySoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                }
            });
        }
    }

    /**
     * Posted with a 50 ms delay, so the scroll runs after this call returns, not during it.
     */
    private void scrollInputToEnd() {
        inputScroll.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        // The scroll view is made unfocusable while fullScroll runs and focusable
                        // again afterwards. Focus is requested back only if the view had it
                        // before, so the scroll does not leave focus somewhere new.
                        boolean focused = inputScroll.isFocused();

                        inputScroll.setFocusable(false);

                        inputScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);

                        inputScroll.setFocusable(true);
                        if (focused) {
                            inputScroll.requestFocus();
                        }
                    }
                }, 50);

    }

    private TextView inputView;

    private TextView resultView;

    private HorizontalScrollView resultScroll;

    /**
     * Every change to input ends here. It shows the input with the local separator, evaluates it,
     * turns engine exceptions into one of three localized texts, hides a redundant result, and
     * refreshes the enabled state of the clear, delete and copy controls.
     */
    private void updateDisplay() {

        //
        // On API 11 to 13 empty views hold a single space, which is cleared here
        //
        if (AppUtils.sdkInt <= Build.VERSION_CODES.HONEYCOMB_MR2 && AppUtils.sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
            if (resultView.getText().equals(" ")) {
                resultView.setText("");
            }
            if (inputView.getText().equals(" ")) {
                inputView.setText("");
            }
        }

        // Only the displayed copy uses the local separator; input itself keeps '.' so the engine
        // always sees the same format.
        inputView.setText((input.replace(".", decimalSeparator)));

        try {
            result = engine.evaluate(input);
        } catch (Exception e) {
            // Exceptions are told apart only by their message. "Undefined" and "Indeterminate" get
            // their own texts; any other message, or a null one, shows the syntax error text.
            if (e.getMessage() != null && e.getMessage().equals("Undefined")) {
                result = undefinedText;
            } else if (e.getMessage() != null && e.getMessage().equals("Indeterminate")) {
                result = indeterminateText;
            } else {
                result = syntaxErrorText;
            }
        }
        // Hide a result that adds nothing to the input
        if (result.equals("-") || (input.equals(result)) || ((result.replace("-", "−")).equals(input))) {
            result = "";
        }
        resultView.setText(result.replace(".", decimalSeparator));

        // The result is scrolled to its left edge, the start of the number, with the same deferred
        // focus handling as scrollInputToEnd.
        resultScroll.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        boolean focused = resultScroll.isFocused();

                        resultScroll.setFocusable(false);

                        resultScroll.fullScroll(HorizontalScrollView.FOCUS_LEFT);

                        resultScroll.setFocusable(true);
                        if (focused) {
                            resultScroll.requestFocus();
                        }
                    }
                }, 50);

        if (copyMenuItem != null) {
            copyMenuItem.setEnabled(!input.equals(""));
        }

        // Clear and delete are enabled only while there is something to remove. The two buttons
        // are found in onCreate before any code path can reach this line.
        if (input.equals("")) {
            clearButton.setEnabled(false);
            deleteButton.setEnabled(false);
        } else {
            clearButton.setEnabled(true);
            deleteButton.setEnabled(true);
        }
    }

    /**
     * Runs once in onCreate before the views exist and again on every onResume, so a volume
     * changed in the settings screen applies when the user comes back.
     */
    private void loadSettings() {
        clickVolume = preferences.getInt("CLICK_VOLUME", 50);
        updateOperatorButtons();
    }

    /**
     * Does nothing on the first call from onCreate, because multiplyButton has not been found yet.
     * On later calls it resets the labels of the ×, ÷ and π buttons, binds them again and redraws.
     */
    private void updateOperatorButtons() {
        if (multiplyButton != null) {
            multiplyButton.setText("×");
            bindKey(multiplyButton, "×");

            divideButton.setText("÷");
            bindKey(divideButton, "÷");

            piButton.setText("π");
            bindKey(piButton, "π");
            updateDisplay();
        }
    }

    /**
     * Opens the physical keyboard mode choice. AppUtils.bindKeyModeButtons connects the two radio
     * buttons to the preferences. The positive button has an empty handler, so it only closes the
     * dialog. The dialog is kept in keyModeDialog so that dispatchKeyEvent ignores keys while it
     * is showing.
     */
    private void showKeyModeDialog() {
        AlertDialog.Builder keyModeDialogBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.physicalKeyboardMode);

        View keyModeDialogLayout = LayoutInflater.from(this).inflate(R.layout.layout_key_mode_dialog, null);
        AppUtils.bindKeyModeButtons(keyModeDialogLayout.findViewById(R.id.rdbNav), keyModeDialogLayout.findViewById(R.id.rdbTyping), preferences);

        keyModeDialogBuilder.setView(keyModeDialogLayout);
        keyModeDialogBuilder.setPositiveButton(R.string.resume, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        keyModeDialogBuilder.setIcon(android.R.drawable.ic_menu_preferences);
        keyModeDialog = keyModeDialogBuilder.show();
    }

    private Button cosButton;
    private Button decimalButton;
    private Button deleteButton;
    private Button clearButton;
    private Button divideButton;
    private Button eButton;
    private Button equalButton;
    private Button factorialButton;
    private Button lnButton;
    private Button logButton;
    private Button multiplyButton;
    private Button leftParenButton;
    private Button rightParenButton;
    private Button piButton;
    private Button squareRootButton;
    private Button subtractButton;
    private Button sinButton;
    private Button tanButton;

    private Button zeroButton;
    private Button oneButton;
    private Button twoButton;
    private Button threeButton;
    private Button fourButton;
    private Button fiveButton;
    private Button sixButton;
    private Button sevenButton;
    private Button eightButton;
    private Button nineButton;
    private Button addButton;
    private Button powerButton;

    /**
     * Acts only on keyboard-sourced events on API 9 and up, and only while neither dialog is
     * showing; everything else goes to the default dispatch. Each key is matched by its Unicode
     * character or its key code and turned into a performClick, so the button's own checks and
     * sounds apply.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if ((startupDialog == null || !startupDialog.isShowing()) &&
                (keyModeDialog == null || !keyModeDialog.isShowing()) &&
                AppUtils.sdkInt >= Build.VERSION_CODES.GINGERBREAD && (ApiCompat.getKeySource(keyEvent) & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
            int keyCode = keyEvent.getKeyCode();
            int unicode = keyEvent.getUnicodeChar();

            boolean isModifierPressed = false;

            // Below API 11 this stays false.
            if (AppUtils.sdkInt >= Build.VERSION_CODES.HONEYCOMB && !ApiCompat.isNoModifierPressed(keyEvent)) {
                isModifierPressed = true;
            }

            // Equals can come from '=' or from Enter or numpad Enter without a modifier; with a
            // modifier held, Enter falls through to default handling.
            boolean isEqualsHardButton = unicode == '=' ||
                    (keyCode == KeyEvent.KEYCODE_ENTER && !isModifierPressed) ||
                    (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER && !isModifierPressed);


            // Only a key release that is not a repeat does any work, so each press adds one token.
            if (keyEvent.getAction() == KeyEvent.ACTION_UP && keyEvent.getRepeatCount() == 0) {
                if (unicode == '0') {
                    if (keyMode == 1) {
                        zeroButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '1') {
                    if (keyMode == 1) {
                        oneButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '2') {
                    if (keyMode == 1) {
                        twoButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '3') {
                    if (keyMode == 1) {
                        threeButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '4') {
                    if (keyMode == 1) {
                        fourButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '5') {
                    if (keyMode == 1) {
                        fiveButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '6') {
                    if (keyMode == 1) {
                        sixButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '7') {
                    if (keyMode == 1) {
                        sevenButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '8') {
                    if (keyMode == 1) {
                        eightButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '9') {
                    if (keyMode == 1) {
                        nineButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if ((keyCode == KeyEvent.KEYCODE_P && !isModifierPressed) || unicode == 'π') {
                    if (keyMode == 1) {
                        piButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (!isModifierPressed && keyCode == KeyEvent.KEYCODE_E) {
                    if (keyMode == 1) {
                        eButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '(') {
                    if (keyMode == 1) {
                        leftParenButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == ')') {
                    if (keyMode == 1) {
                        rightParenButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if ((keyCode == KeyEvent.KEYCODE_R && !isModifierPressed) || unicode == '√') {
                    if (keyMode == 1) {
                        squareRootButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '+') {
                    if (keyMode == 1) {
                        addButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '-') {
                    if (keyMode == 1) {
                        subtractButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (!isModifierPressed && keyCode == KeyEvent.KEYCODE_C) {
                    if (keyMode == 1) {
                        cosButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (!isModifierPressed && keyCode == KeyEvent.KEYCODE_S) {
                    if (keyMode == 1) {
                        sinButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (!isModifierPressed && keyCode == KeyEvent.KEYCODE_L) {
                    if (keyMode == 1) {
                        logButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (!isModifierPressed && keyCode == KeyEvent.KEYCODE_T) {
                    if (keyMode == 1) {
                        tanButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (!isModifierPressed && keyCode == KeyEvent.KEYCODE_I) {
                    if (keyMode == 1) {
                        lnButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '.') {
                    if (keyMode == 1) {
                        decimalButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '*') {
                    if (keyMode == 1) {
                        multiplyButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '/') {
                    if (keyMode == 1) {
                        divideButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (isEqualsHardButton) {
                    if (keyMode == 1) {
                        equalButton.performClick();
                        return true;
                    }
                } else if (unicode == '!') {
                    if (keyMode == 1) {
                        factorialButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (unicode == '^') {
                    if (keyMode == 1) {
                        powerButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (!isModifierPressed && keyCode == KeyEvent.KEYCODE_CLEAR) {
                    if (keyMode == 1) {
                        clearButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (!isModifierPressed && keyCode == KeyEvent.KEYCODE_DEL) {
                    if (keyMode == 1) {
                        deleteButton.performClick();
                    } else {
                        showKeyModeDialog();
                    }
                    return true;
                } else if (keyMode == 1 && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_TAB)) {
                    showKeyModeDialog();
                    return true;
                }
            } else if (keyMode == 1 && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_TAB || isEqualsHardButton)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Takes an expression only from request code 1 with RESULT_OK and a non-null "input" extra.
     * The local separator is turned back into '.' before the text is stored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1 && data != null) {
                String string = data.getStringExtra("input");
                if (string != null) {
                    input = string.replace(decimalSeparator, ".");
                    updateDisplay();
                    scrollInputToEnd();
                }
            }
        }
    }

    /**
     * The language, theme and keyMode are set before super.onCreate and setContentView. After that
     * the views are found and bound. Saved state, and then the launching intent, may each replace
     * the input; the intent is read last, so its value wins. Finally a background task warms up
     * the math library.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        undefinedText = getString(R.string.undefined);
        indeterminateText = getString(R.string.indeterminate);
        syntaxErrorText = getString(R.string.syntaxError);

        engine = new ExpressionEngine(this);

        preferences = getSharedPreferences("settings", MODE_PRIVATE);

        AppUtils.applyLanguage(this, preferences, R.string.app_name);

        darkTheme = AppUtils.applyTheme(this);

        keyMode = preferences.getInt("keyMode", 1);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        decimalSeparator = getString(R.string.decimal);

        // The views do not exist yet at this point, so only clickVolume is loaded; the operator
        // refresh is skipped.
        loadSettings();

        // API 11 and up use the content clipboard through ApiCompat; older versions use the text
        // clipboard service.
        if (AppUtils.sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
            clipboardManager = ApiCompat.getClipboardManager(MainActivity.this);
        } else {
            legacyClipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        }

        Resources resources = getResources();
        // Dark button colors are used only on API 21 and up with the dark theme; every other case
        // gets the light colors.
        if (AppUtils.sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            if (darkTheme) {
                advancedColor = resources.getColor(R.color.buttonsAdvancedDark);
                digitColor = resources.getColor(R.color.buttonsDigitsDark);
            } else {
                advancedColor = resources.getColor(R.color.buttonsAdvanced);
                digitColor = resources.getColor(R.color.buttonsDigits);
            }
        } else {
            advancedColor = resources.getColor(R.color.buttonsAdvanced);
            digitColor = resources.getColor(R.color.buttonsDigits);
        }

        // MULTIPLY tints each button background with its color. Digits and the decimal point get
        // digitColor and function keys get advancedColor; add, subtract, multiply, divide, clear,
        // delete and equals get no filter here.
        PorterDuffColorFilter defaultFilter = new PorterDuffColorFilter(digitColor, PorterDuff.Mode.MULTIPLY);
        PorterDuffColorFilter advancedFilter = new PorterDuffColorFilter(advancedColor, PorterDuff.Mode.MULTIPLY);

        // Hardware volume keys control the music stream while this screen is active.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        tabHost = findViewById(R.id.tabHost);

        // Tab setup runs only if the layout has a TabHost; the saved tab index is used only in
        // that case.
        if (tabHost != null) {
            tabHost.setup();

            TabHost.TabSpec basicPanelTabSpec = tabHost.newTabSpec(getString(R.string.basic));

            basicPanelTabSpec.setContent(R.id.tabBasic);
            basicPanelTabSpec.setIndicator(getString(R.string.basic));
            tabHost.addTab(basicPanelTabSpec);

            TabHost.TabSpec advancePanelTabSpec = tabHost.newTabSpec(getString(R.string.advance));

            advancePanelTabSpec.setContent(R.id.tabAdvance);
            advancePanelTabSpec.setIndicator(getString(R.string.advance));
            tabHost.addTab(advancePanelTabSpec);

            // Below API 11, once the tab widget has its size, each label is lifted by a
            // zero-length animation that stays in place. For example, with a 60 px widget and a 20
            // px label, dy = -(60 - 20 - 20) = -20. The wrapper is resized to the label height
            // plus 20. The listener removes itself first, so this runs once.
            if (AppUtils.sdkInt < Build.VERSION_CODES.HONEYCOMB) {
                final TabWidget tabWidget = tabHost.getTabWidget();

                tabWidget.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        tabWidget.getViewTreeObserver().removeOnPreDrawListener(this);

                        LinearLayout tabsWrapper = findViewById(R.id.tabsWrapper);

                        for (int i = 0; i < tabWidget.getChildCount(); i++) {
                            if (tabsWrapper != null) {
                                View tab = tabWidget.getChildAt(i);
                                TextView textView = tab.findViewById(android.R.id.title);
                                int dy = -(tabWidget.getHeight() - textView.getHeight() - 20);
                                TranslateAnimation animation = new TranslateAnimation(0, 0, dy, dy);
                                animation.setFillAfter(true);
                                animation.setDuration(0);
                                textView.startAnimation(animation);

                                tabsWrapper.setLayoutParams(new LinearLayout.LayoutParams(tabsWrapper.getWidth(), textView.getHeight() + 20));
                            }

                            // On API 4 and below with the light theme, the tab titles are set to
                            // black.
                            if (AppUtils.sdkInt <= Build.VERSION_CODES.DONUT && !darkTheme) {
                                TextView textView = tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                                textView.setTextColor(Color.BLACK);
                            }
                        }
                        return true;
                    }
                });
            }

            // Restores the tab selected when state was saved, or the first tab if the key is
            // missing.
            if (savedInstanceState != null) {
                tabHost.setCurrentTab(savedInstanceState.getInt("currentTab", 0));
            }
        }

        inputView = findViewById(R.id.txtInput);
        resultView = findViewById(R.id.txtResult);

        // Up to API 18 both text views get wrap-content size with left gravity; one LayoutParams
        // object is shared by both views.
        if (AppUtils.sdkInt <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.LEFT;

            resultView.setLayoutParams(layoutParams);
            inputView.setLayoutParams(layoutParams);
        }

        if (AppUtils.sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
            // On API 11 and up the result is drawn at 70% opacity, so it stands apart from the
            // input.
            ApiCompat.setViewAlpha(resultView, 0.7f);
        }

        // Digit buttons append their digit through bindKey and use the digit tint.
        zeroButton = findViewById(R.id.btnZero);
        bindKey(zeroButton, "0");
        zeroButton.getBackground().setColorFilter(defaultFilter);

        oneButton = findViewById(R.id.btnOne);
        bindKey(oneButton, "1");
        oneButton.getBackground().setColorFilter(defaultFilter);

        twoButton = findViewById(R.id.btnTwo);
        bindKey(twoButton, "2");
        twoButton.getBackground().setColorFilter(defaultFilter);

        threeButton = findViewById(R.id.btnThree);
        bindKey(threeButton, "3");
        threeButton.getBackground().setColorFilter(defaultFilter);

        fourButton = findViewById(R.id.btnFour);
        bindKey(fourButton, "4");
        fourButton.getBackground().setColorFilter(defaultFilter);

        fiveButton = findViewById(R.id.btnFive);
        bindKey(fiveButton, "5");
        fiveButton.getBackground().setColorFilter(defaultFilter);

        sixButton = findViewById(R.id.btnSix);
        bindKey(sixButton, "6");
        sixButton.getBackground().setColorFilter(defaultFilter);

        sevenButton = findViewById(R.id.btnSeven);
        bindKey(sevenButton, "7");
        sevenButton.getBackground().setColorFilter(defaultFilter);

        eightButton = findViewById(R.id.btnEight);
        bindKey(eightButton, "8");
        eightButton.getBackground().setColorFilter(defaultFilter);

        nineButton = findViewById(R.id.btnNine);
        bindKey(nineButton, "9");
        nineButton.getBackground().setColorFilter(defaultFilter);

        addButton = findViewById(R.id.btnAdd);
        bindKey(addButton, "+");

        powerButton = findViewById(R.id.btnCircumflexAccent);
        powerButton.getBackground().setColorFilter(advancedFilter);
        bindKey(powerButton, "^");
        if (AppUtils.sdkInt >= Build.VERSION_CODES.O) {
            ApiCompat.setTooltipText(powerButton, getString(R.string.exponent));
        }

        cosButton = findViewById(R.id.btnCos);
        if (AppUtils.sdkInt >= Build.VERSION_CODES.ECLAIR) {
            ApiCompat.setViewContentDescription(cosButton, getString(R.string.cosine));
        }
        cosButton.getBackground().setColorFilter(advancedFilter);
        if (AppUtils.sdkInt >= Build.VERSION_CODES.O) {
            ApiCompat.setTooltipText(cosButton, getString(R.string.cosine));
        }
        bindKey(cosButton, "cos(");

        decimalButton = findViewById(R.id.btnDecimal);
        if (AppUtils.sdkInt >= Build.VERSION_CODES.ECLAIR) {
            ApiCompat.setViewContentDescription(decimalButton, getString(R.string.decimalName));
        }
        decimalButton.getBackground().setColorFilter(defaultFilter);
        bindKey(decimalButton, ".");

        // Removes a whole function token in one press: "2×cos(" becomes "2×", "ln(" removes three
        // characters and "√(" removes two. Anything else loses one character. On empty input it
        // only plays the click.
        deleteButton = findViewById(R.id.btnDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playKeySound(true);
                if (input.length() >= 1) {
                    if (input.endsWith("cos(")) {
                        input = input.substring(0, input.length() - 4);
                    } else if (input.endsWith("sin(")) {
                        input = input.substring(0, input.length() - 4);
                    } else if (input.endsWith("tan(")) {
                        input = input.substring(0, input.length() - 4);
                    } else if (input.endsWith("ln(")) {
                        input = input.substring(0, input.length() - 3);
                    } else if (input.endsWith("log(")) {
                        input = input.substring(0, input.length() - 4);
                    } else if (input.endsWith("√(")) {
                        input = input.substring(0, input.length() - 2);
                    } else if (input.endsWith("pi")) {
                        input = input.substring(0, input.length() - 2);
                    } else {
                        input = input.substring(0, input.length() - 1);
                    }
                    updateDisplay();
                }
            }
        });

        // Clears both strings before updateDisplay, which then disables clear, delete and copy.
        clearButton = findViewById(R.id.btnClear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playKeySound(true);
                input = "";
                result = "";
                updateDisplay();
            }
        });

        divideButton = findViewById(R.id.btnDivide);
        divideButton.setText("÷");
        bindKey(divideButton, "÷");

        eButton = findViewById(R.id.btnE);
        eButton.getBackground().setColorFilter(advancedFilter);
        bindKey(eButton, "e");

        // Equals plays the click even when there is nothing to commit.
        equalButton = findViewById(R.id.btnEqual);
        equalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playKeySound(true);
                commitResult();
            }
        });

        factorialButton = findViewById(R.id.btnFactorial);
        if (AppUtils.sdkInt >= Build.VERSION_CODES.ECLAIR) {
            ApiCompat.setViewContentDescription(factorialButton, getString(R.string.factorialName));
        }
        factorialButton.getBackground().setColorFilter(advancedFilter);
        bindKey(factorialButton, "!");
        if (AppUtils.sdkInt >= Build.VERSION_CODES.O) {
            ApiCompat.setTooltipText(factorialButton, getString(R.string.factorialName));
        }

        lnButton = findViewById(R.id.btnLn);
        lnButton.getBackground().setColorFilter(advancedFilter);
        bindKey(lnButton, "ln(");
        if (AppUtils.sdkInt >= Build.VERSION_CODES.O) {
            ApiCompat.setTooltipText(lnButton, getString(R.string.naturalLog));
        }

        logButton = findViewById(R.id.btnLog);
        logButton.getBackground().setColorFilter(advancedFilter);
        bindKey(logButton, "log(");
        if (AppUtils.sdkInt >= Build.VERSION_CODES.O) {
            ApiCompat.setTooltipText(logButton, getString(R.string.log10));
        }

        // The × and ÷ labels set here are set again by updateOperatorButtons on each onResume.
        multiplyButton = findViewById(R.id.btnMultiply);
        multiplyButton.setText("×");
        bindKey(multiplyButton, "×");

        leftParenButton = findViewById(R.id.btnParLeft);
        if (AppUtils.sdkInt >= Build.VERSION_CODES.ECLAIR) {
            ApiCompat.setViewContentDescription(leftParenButton, getString(R.string.leftParenthesis));
        }
        leftParenButton.getBackground().setColorFilter(advancedFilter);
        bindKey(leftParenButton, "(");

        rightParenButton = findViewById(R.id.btnParRight);
        if (AppUtils.sdkInt >= Build.VERSION_CODES.ECLAIR) {
            ApiCompat.setViewContentDescription(rightParenButton, getString(R.string.rightParenthesis));
        }
        rightParenButton.getBackground().setColorFilter(advancedFilter);
        bindKey(rightParenButton, ")");

        piButton = findViewById(R.id.btnPi);
        piButton.getBackground().setColorFilter(advancedFilter);
        piButton.setText("π");
        bindKey(piButton, "π");

        squareRootButton = findViewById(R.id.btnSquareRoot);
        squareRootButton.getBackground().setColorFilter(advancedFilter);
        // The square root inserts its opening parenthesis, so the delete button can remove "√(" as
        // one unit.
        bindKey(squareRootButton, "√(");
        if (AppUtils.sdkInt >= Build.VERSION_CODES.O) {
            ApiCompat.setTooltipText(squareRootButton, getString(R.string.squareRootName));
        }

        subtractButton = findViewById(R.id.btnSubtract);
        bindKey(subtractButton, "−");

        sinButton = findViewById(R.id.btnSin);
        if (AppUtils.sdkInt >= Build.VERSION_CODES.ECLAIR) {
            ApiCompat.setViewContentDescription(sinButton, getString(R.string.sine));
        }
        sinButton.getBackground().setColorFilter(advancedFilter);
        bindKey(sinButton, "sin(");
        if (AppUtils.sdkInt >= Build.VERSION_CODES.O) {
            ApiCompat.setTooltipText(sinButton, getString(R.string.sine));
        }

        tanButton = findViewById(R.id.btnTan);
        if (AppUtils.sdkInt >= Build.VERSION_CODES.ECLAIR) {
            ApiCompat.setViewContentDescription(tanButton, getString(R.string.tangent));
        }
        tanButton.getBackground().setColorFilter(advancedFilter);
        bindKey(tanButton, "tan(");
        if (AppUtils.sdkInt >= Build.VERSION_CODES.O) {
            ApiCompat.setTooltipText(tanButton, getString(R.string.tangent));
        }

        inputScroll = findViewById(R.id.sclInput);
        resultScroll = findViewById(R.id.sclResult);
        // Kept so dispatchKeyEvent can tell whether this dialog is still showing.
        startupDialog = new StartupDialogBuilder(this).show();

        // The saved string is the internal '.' form written by onSaveInstanceState; it is shown
        // again and scrolled to the end.
        if (savedInstanceState != null) {
            String string = savedInstanceState.getString("input");
            if (string != null) {
                input = string.replace(decimalSeparator, ".");
                updateDisplay();
                scrollInputToEnd();
            }
        }

        // An "input" extra on the launching intent replaces any restored input, because it is
        // handled after it.
        Intent intent = getIntent();

        if (intent != null) {
            String string = intent.getStringExtra("input");
            if (string != null) {
                input = string.replace(decimalSeparator, ".");
                updateDisplay();
                scrollInputToEnd();
            }
        }

        // Warm up the math library in the background
        new InitTask().execute();

        // On API 26 and up ApiCompat is called with this activity, under the method name
        // disableTouchscreenFocusBlocking.
        if (AppUtils.sdkInt >= Build.VERSION_CODES.O) {
            ApiCompat.disableTouchscreenFocusBlocking(this);
        }
    }

    /**
     * The copy item starts out enabled only if there is input; updateDisplay keeps it in step
     * afterwards.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);

        copyMenuItem = menu.findItem(R.id.itmCopy);
        copyMenuItem.setEnabled(!input.equals(""));

        // On API 11 and up, copy and the full version item get an action bar show mode through
        // ApiCompat.
        if (AppUtils.sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
            ApiCompat.setShowAsAction(copyMenuItem);

            ApiCompat.setShowAsAction(menu.findItem(R.id.itmBuyFull));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.itmSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.itmBuyFull:
                AppUtils.openStoreLink(this);
                return true;
            // Clipboard text loses its spaces and has commas turned into '.'. If splitting on '='
            // gives exactly two parts, only the part after '=' is kept, so "12 + 3 = 15" becomes
            // "15". The text must then parse as one number through ExpressionEngine.parseNumber.
            // The parsed value's string replaces the whole input; any exception, a missing
            // clipboard text included, shows the paste error toast.
            case R.id.itmPaste:
                CharSequence charSequence;
                if (AppUtils.sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
                    charSequence = ApiCompat.getClipboardText(clipboardManager);
                } else {
                    charSequence = legacyClipboard.getText();
                }
                if (charSequence != null) {
                    charSequence = charSequence.toString().replace(" ", "").replace(",", ".");
                    if (charSequence.toString().contains("=")) {
                        String[] eqParts = charSequence.toString().split("=");
                        if (eqParts.length == 2) {
                            charSequence = eqParts[1];
                        }
                    }
                }
                try {
                    String parsed = ExpressionEngine.parseNumber(charSequence.toString()).toString();
                    input = parsed;
                    updateDisplay();
                } catch (Exception e) {
                    Toast.makeText(this, this.getString(R.string.pasteErrorToast), Toast.LENGTH_SHORT).show();
                }
                return true;
            // Copies the input, plus " = result" when a result different from the input is shown,
            // both with the local separator, for example "2+3 = 5". From API 33 no toast is shown,
            // since the system itself confirms clipboard copies there.
            case R.id.itmCopy:
                String textToCopy = input.replace(".", decimalSeparator);
                if (!result.equals(input) && !result.equals("")) {
                    textToCopy += (" = " + result.replace(".", decimalSeparator));
                }
                if (AppUtils.sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
                    ApiCompat.setClipboardText(clipboardManager, textToCopy);
                } else {
                    legacyClipboard.setText(textToCopy);
                }
                if (AppUtils.sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    return true;
                }
                Toast.makeText(this, getString(R.string.copyToast), Toast.LENGTH_SHORT).show();
                return true;
            case R.id.itmAbout:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Plays the click sound once at zero volume on every resume and releases the player when it
     * finishes. Settings are then loaded again.
     */
    @Override
    public void onResume() {
        super.onResume();
        MediaPlayer initMediaPlayer = MediaPlayer.create(this, R.raw.click);
        //Init
        initMediaPlayer.setVolume(0f, 0f);
        initMediaPlayer.start();
        initMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        });

        //Reload the settings
        loadSettings();

        // On API 11 to 13 empty texts get a single space, which updateDisplay removes again before
        // writing new text.
        if (AppUtils.sdkInt <= Build.VERSION_CODES.HONEYCOMB_MR2 && AppUtils.sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
            if (resultView.getText().equals("")) {
                resultView.setText(" ");
            }
            if (inputView.getText().equals("")) {
                inputView.setText(" ");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the internal '.' form of the input; onCreate reads it back under the same key.
        outState.putString("input", input);
        if (tabHost != null) {
            outState.putInt("currentTab", tabHost.getCurrentTab());
        }
    }

    /**
     * Runs one BigDecimalMath computation on 2.2 with the engine's MathContext off the main
     * thread. The value is discarded.
     */
    private class InitTask extends AsyncTask<Uri, Void, Void> {
        /**
         * Called from doInBackground; the 2.2 input and the engine's MathContext are passed to
         * BigDecimalMath.log, and null is returned for the Void result.
         */
        protected Void initEngine(Uri... uris) {
            BigDecimalMath.log(new BigDecimal("2.2"), ExpressionEngine.mathContext);
            return null;
        }

        /**
         * Called from onPostExecute; it only runs the base implementation, so nothing is done on
         * the main thread when the task ends.
         */
        protected void finishTask(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected Void doInBackground(Uri... uris) {
            return initEngine(uris);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishTask(aVoid);
        }
    }
}
