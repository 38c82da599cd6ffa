// A small replacement for the rate-the-app reminder library, written from the app's call: it counts
// launches in its own preferences and, when the app's condition holds, asks the user to rate the app.
package jp.co.recruit_mp.android.rmp_appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Date;

/**
 * Each call raises the total and per-version launch counts in private preferences before it asks
 * the condition, so the first launch passes counts of 1. A changed version code is kept as the
 * previous one and restarts the per-version count at 1. Rate and later clicks store the click
 * time, which the condition receives as a Date, or null if never clicked. Cancel sets the
 * do-not-show flag.
 */
public class RmpAppirater {
    private static final String PREFS = "rmp_appirater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String VERSION_LAUNCH_COUNT = "version_launch_count";
    private static final String FIRST_LAUNCH_DATE = "first_launch_date";
    private static final String VERSION_CODE = "version_code";
    private static final String PREVIOUS_VERSION_CODE = "previous_version_code";
    private static final String RATE_CLICK_DATE = "rate_click_date";
    private static final String REMINDER_CLICK_DATE = "reminder_click_date";
    private static final String DO_NOT_SHOW_AGAIN = "do_not_show_again";

    public interface ShowRateDialogCondition {
        boolean isShowRateDialog(long appLaunchCount, long appThisVersionCodeLaunchCount,
                                 long firstLaunchDate, int appVersionCode, int previousAppVersionCode,
                                 Date rateClickDate, Date reminderClickDate, boolean doNotShowAgain);
    }

    public static class Options {
        final String title, message, rateButton, laterButton, cancelButton;

        public Options(String title, String message, String rateButton, String laterButton, String cancelButton) {
            this.title = title;
            this.message = message;
            this.rateButton = rateButton;
            this.laterButton = laterButton;
            this.cancelButton = cancelButton;
        }
    }

    public static void appLaunched(final Context context, ShowRateDialogCondition condition, Options options) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = 0;
        }
        SharedPreferences.Editor editor = prefs.edit();
        long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        long versionLaunchCount = prefs.getLong(VERSION_LAUNCH_COUNT, 0) + 1;
        long firstLaunchDate = prefs.getLong(FIRST_LAUNCH_DATE, System.currentTimeMillis());
        int storedVersionCode = prefs.getInt(VERSION_CODE, versionCode);
        if (storedVersionCode != versionCode) {
            editor.putInt(PREVIOUS_VERSION_CODE, storedVersionCode);
            versionLaunchCount = 1;
        }
        editor.putLong(LAUNCH_COUNT, launchCount).putLong(VERSION_LAUNCH_COUNT, versionLaunchCount)
                .putLong(FIRST_LAUNCH_DATE, firstLaunchDate).putInt(VERSION_CODE, versionCode).apply();

        if (!condition.isShowRateDialog(launchCount, versionLaunchCount, firstLaunchDate, versionCode,
                prefs.getInt(PREVIOUS_VERSION_CODE, 0), date(prefs, RATE_CLICK_DATE),
                date(prefs, REMINDER_CLICK_DATE), prefs.getBoolean(DO_NOT_SHOW_AGAIN, false))) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(options.title)
                .setMessage(options.message)
                .setPositiveButton(options.rateButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(RATE_CLICK_DATE, System.currentTimeMillis()).apply();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton(options.laterButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong(REMINDER_CLICK_DATE, System.currentTimeMillis()).apply();
                    }
                })
                .setNegativeButton(options.cancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(DO_NOT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }

    private static Date date(SharedPreferences prefs, String key) {
        return prefs.contains(key) ? new Date(prefs.getLong(key, 0)) : null;
    }
}
