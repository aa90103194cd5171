/*
 * Fills the about screen with the app name from resources and the version name of this app's own
 * installed package, which it asks the package manager for.
 */
package tn.creativeteam.chargi;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView tvAboutAppName = (TextView) findViewById(R.id.tvAboutAppName);
        TextView tvAboutVersion = (TextView) findViewById(R.id.tvAboutVersion);
        tvAboutAppName.setText(R.string.app_name);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The label and the version name are joined with one space. For example, label
            // "Version" and versionName "1.2" show "Version 1.2".
            tvAboutVersion.setText(getString(R.string.about_version) + " " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // This runs only if the package lookup fails. The version view then keeps whatever
            // text the layout gave it.
            e.printStackTrace();
        }
    }
}
