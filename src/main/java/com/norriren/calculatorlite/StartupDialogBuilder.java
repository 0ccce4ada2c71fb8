/*
 * Shows the about dialog at start until the user accepts it. show returns null once the "eula"
 * flag in the "settings" preferences is true; otherwise it builds the dialog from the about layout
 * and displays it. Only the OK button sets the flag, so a dialog dismissed any other way appears
 * again next time.
 */
package com.norriren.calculatorlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class StartupDialogBuilder {
    private final Context context;
    private final SharedPreferences preferences;

    private final String eulaKey = "eula";


    StartupDialogBuilder(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    AlertDialog show() {
        if (preferences.getBoolean(eulaKey, false))
            return null;

        LayoutInflater inflater = LayoutInflater.from(context);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View about = inflater.inflate(R.layout.activity_about, null);

        final Button btnWeb = about.findViewById(R.id.btnWebsite);
        final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.ojanenSite)));

        // Below API 11, the background becomes the complement of the website text colour, with
        // each channel subtracted from 255, so white text gets a black background.
        if (AppUtils.sdkInt < Build.VERSION_CODES.HONEYCOMB) {
            int txtColor = ((TextView)about.findViewById(R.id.txtWebsite)).getCurrentTextColor();
            about.setBackgroundColor(Color.rgb(255 - Color.red(txtColor), 255 - Color.green(txtColor), 255 - Color.blue(txtColor)));
        }

        // When no app can open the site, the button is hidden and the txtWebsite text is shown
        // instead.
        if (webIntent.resolveActivity(context.getPackageManager()) == null) {
            btnWeb.setVisibility(View.GONE);
            about.findViewById(R.id.txtWebsite).setVisibility(View.VISIBLE);
        }
        else {
            btnWeb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(webIntent);
                }
            });
        }

        final TextView txtVersion = about.findViewById(R.id.txtVersion);
        txtVersion.setText(context.getString(R.string.version, "1.2"));
        dialogBuilder.setView(about);
        dialogBuilder.setTitle(context.getString(R.string.about));
        dialogBuilder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // commit writes the flag synchronously before the listener returns.
                preferences.edit().putBoolean(eulaKey, true).commit();
            }
        });

        if (AppUtils.sdkInt < Build.VERSION_CODES.LOLLIPOP)
            dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);

        return dialogBuilder.show();
    }
}
