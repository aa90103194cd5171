/*
 * app_launched counts calls and records the first-call time in the private "apprater" preferences.
 * It then either shows the rate dialog or finishes the given activity. A "rate" or "no" answer
 * sets dontshowagain, and after that every call finishes the activity at once. A "later" answer
 * stores nothing, so the dialog comes back on the next call that passes the checks. The static
 * flag records that a dialog was shown. Callers read it through isAlertIsAlreadyShown and clear it
 * with resetShownFlag.
 */
package tn.creativeteam.chargi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once a scan was done (the "isScanDone" preference written by
 * USSDInstallationActivity). When no alert is shown, the calling activity is finished, so the
 * back press goes through.
 */
public class AppRater {

    /**
     * This is static, so it is shared by every caller for the life of the process. It stays true
     * after the dialog closes until resetShownFlag is called.
     */
    private static boolean isAlertShown = false;

    public static void app_launched(Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once this flag is set, the counter and the first-launch time stop being updated.
        if (prefs.getBoolean("dontshowagain", false)) {
            finishActivity(mContext);
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);

        // Get date of first launch
        long dateFirstLaunch = prefs.getLong("date_firstlaunch", 0);
        // Zero means no time has been stored yet. The first call stores the current time, and
        // later calls keep that value.
        if (dateFirstLaunch == 0) {
            dateFirstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", dateFirstLaunch);
        }
        // commit writes synchronously, so the new count is saved whether or not the dialog is
        // shown.
        editor.commit();

        // Wait for a scan, enough launches and enough days before asking
        if (prefs.getBoolean("isScanDone", false)
                && launchCount >= MyConstants.APP_RATER_LAUNCHES_UNTIL_PROMPT
                && System.currentTimeMillis() >= dateFirstLaunch
                + MyConstants.APP_RATER_DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
            // When the dialog is shown the activity is left open, so the user answers the dialog
            // instead of leaving.
            showRateDialog(mContext);
        } else {
            finishActivity(mContext);
        }
    }

    public static boolean isAlertIsAlreadyShown() {
        return isAlertShown;
    }

    public static void resetShownFlag() {
        isAlertShown = false;
    }

    private static void finishActivity(Context mContext) {
        // A context that is not an Activity is left as it is, and nothing is finished.
        if (mContext instanceof Activity) {
            ((Activity) mContext).finish();
        }
    }

    private static void showRateDialog(final Context mContext) {
        // This editor is shared by the listeners below. Nothing is written until a button is
        // clicked.
        final SharedPreferences.Editor editor = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.app_rater_title)
                .setMessage(R.string.app_rater_message)
                .setPositiveButton(R.string.app_rater_rate, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This opens a VIEW intent on the store URI for the app's package. The
                        // flag is saved after that intent is started.
                        mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + MyConstants.APP_PACKAGE_NAME)));
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.app_rater_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The "later" answer stores nothing, so the launch count keeps growing and
                        // the prompt returns on a later call.
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.app_rater_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                        dialog.dismiss();
                    }
                });
        builder.show();
        // The flag is set as soon as the dialog is shown, whatever the user later answers.
        isAlertShown = true;
    }
}
