/*
 * Asks the user to rate the app on a schedule kept in shared preferences: showRateDialog consults
 * shouldShowRate, which counts calls, and on a positive answer openStore sends the user to the
 * store that installed the app, picked by isGooglePlayInstaller, falling back to a web page when
 * no app handles the store link.
 */
package com.melvinor.rate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

public class AppRater {

    public static void showRateDialog(final Context context) {
        final String key = "SHOW_APP_RATE";
        int everyXCount = 30; // show dialog every 30 times

        if (shouldShowRate(context, key, everyXCount)) {

            // Cancel and Later only dismiss and leave the counter running, so the prompt comes
            // back after another 30 calls.
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle("Rate this App")
                    .setIcon(R.drawable.icon_light_info)
                    .setCancelable(true)
                    .setMessage("If you enjoy this app, please Rate 5 Star ★★★★★ with comment!")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            openStore(context, context.getPackageName());
                        }
                    })
                    .setNeutralButton("Later", null)
                    .create();

            dialog.show();
        }
    }


    /**
     * The stored count starts at 1 and is bumped and committed on every call before the test, so
     * the first call reads 1 and writes 2, and the calls that read 30, 60 and so on return true.
     */
    private static boolean shouldShowRate(Context context, String key, int everyXCount) {

        SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName() + "_PREF", Context.MODE_PRIVATE);
        int count = sharedPref.getInt(key, 1);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(key, count + 1);
        editor.commit();

        if (count % everyXCount == 0) {
            return true;
        } else {
            return false;
        }
    }


    private static void openStore(Context context, String packageName) {

        boolean isGooglePlay = isGooglePlayInstaller(context);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the store activity start from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {

            if (isGooglePlay) {
                intent.setData(Uri.parse("market://details?id=" + packageName));
            } else {
                intent.setData(Uri.parse("amzn://apps/android?p=" + packageName));
            }
            context.startActivity(intent);

        } catch (ActivityNotFoundException anfe) {

            // No app handles the store scheme, so the same intent retries with the store's web
            // page.
            if (isGooglePlay) {
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            } else {
                intent.setData(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + packageName));
            }
            context.startActivity(intent);
        }

    }


    private static boolean isGooglePlayInstaller(Context context) {

        boolean googlePlay;

        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        // A null installer, as for an app not installed through a store, or the Play Store
        // installer counts as Google Play; only the Amazon installer selects Amazon, and any other
        // installer also defaults to Google Play.
        if (installerPackageName == null || installerPackageName.equals("com.android.vending")) {
            googlePlay = true;
        } else if (installerPackageName.equals("com.amazon.venezia")) {
            googlePlay = false;
        } else {
            googlePlay = true;
        }

        return googlePlay;
    }

}
