/*
 * Builds the about screen from its layout: it fills in the version text, then asks the package
 * manager whether any activity can view the website string. If one can, the button is kept and
 * opens the site; if none can, the button is hidden and plain text is shown.
 */
package com.norriren.calculatorlite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the about layout: the version and the website button, or the plain website text when no
 * app can open the site, as StartupDialogBuilder does.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever these set is in place when
        // the layout is inflated.
        AppUtils.applyTheme(this);
        AppUtils.applyLanguage(this, getSharedPreferences("settings", MODE_PRIVATE), R.string.about);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ((TextView) findViewById(R.id.txtVersion)).setText(getString(R.string.version, "1.2"));

        final Button btnWeb = findViewById(R.id.btnWebsite);
        final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ojanenSite)));

        // Resolving first means a click never starts an intent that nothing can handle.
        if (webIntent.resolveActivity(getPackageManager()) == null) {
            btnWeb.setVisibility(View.GONE);
            findViewById(R.id.txtWebsite).setVisibility(View.VISIBLE);
        } else {
            btnWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(webIntent);
                }
            });
        }
    }
}
