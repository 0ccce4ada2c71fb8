package com.norriren.calculatorlite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

public class SettingsActivity extends Activity {
    private SharedPreferences sp;
    private int language;
    private int clickVolume;
    private boolean windowFocusSeen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("settings",MODE_PRIVATE);
        // On API 33+ the locale is handled by LocaleManager instead.
        if (AppUtils.sdkInt < Build.VERSION_CODES.TIRAMISU)
            language = sp.getInt("lang", -1);
        clickVolume = sp.getInt("CLICK_VOLUME", 50);
        // The first focus gain after creation is skipped, so only a later return to this window
        // can trigger a restart.
        windowFocusSeen = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // The values read in onCreate are compared with the stored ones. Below API 33 a changed
        // language restarts the activity, and a changed click volume restarts it on any version.
        if(windowFocusSeen && hasFocus && ((AppUtils.sdkInt < Build.VERSION_CODES.TIRAMISU && language!=sp.getInt("lang",-1)) || clickVolume!=sp.getInt("CLICK_VOLUME",50))) {
            if(AppUtils.sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
                ApiCompat.recreateActivity(this);
            } else {
                // recreate() does not exist before Honeycomb, so a new instance is started and
                // this one is finished.
                startActivity(new Intent(this, getClass()));
                finish();
            }
        }
        windowFocusSeen = true;
    }
}
