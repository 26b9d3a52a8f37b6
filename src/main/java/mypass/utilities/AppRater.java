package mypass.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been in use for some days and some launches. Every
 * instance counts one launch; the counts and the user's answer are kept in the "apprater"
 * preferences.
 */
public class AppRater {

    private static final String PREFS = "apprater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH = "date_firstlaunch";
    private static final String DONT_SHOW_AGAIN = "dontshowagain";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Context context;
    private final SharedPreferences preferences;
    private int daysBeforePrompt;
    private int launchesBeforePrompt;
    private int title, explanation, rateNow, later, noThanks;

    public AppRater(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // one more launch; the first one also fixes the date the days are counted from
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(LAUNCH_COUNT, preferences.getInt(LAUNCH_COUNT, 0) + 1);
        if (preferences.getLong(FIRST_LAUNCH, 0) == 0)
            editor.putLong(FIRST_LAUNCH, System.currentTimeMillis());
        editor.apply();
    }

    public void setDaysBeforePrompt(int days) {
        this.daysBeforePrompt = days;
    }

    public void setLaunchesBeforePrompt(int launches) {
        this.launchesBeforePrompt = launches;
    }

    /**
     * String ids of the popup's title, message and its three buttons.
     */
    public void setPhrases(int title, int explanation, int rateNow, int later, int noThanks) {
        this.title = title;
        this.explanation = explanation;
        this.rateNow = rateNow;
        this.later = later;
        this.noThanks = noThanks;
    }

    /**
     * Returns the popup, built but not shown, when the prompt is due; null otherwise.
     */
    public AlertDialog show() {
        if (preferences.getBoolean(DONT_SHOW_AGAIN, false)
                || preferences.getInt(LAUNCH_COUNT, 0) < launchesBeforePrompt
                || System.currentTimeMillis() < preferences.getLong(FIRST_LAUNCH, 0) + daysBeforePrompt * DAY_MILLIS)
            return null;

        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(explanation)
                .setPositiveButton(rateNow, (dialog, which) -> {
                    // the store page of this app; never ask again
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                    preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).apply();
                })
                .setNeutralButton(later, (dialog, which) ->
                        // count days and launches again from now
                        preferences.edit().putInt(LAUNCH_COUNT, 0)
                                .putLong(FIRST_LAUNCH, System.currentTimeMillis()).apply())
                .setNegativeButton(noThanks, (dialog, which) ->
                        preferences.edit().putBoolean(DONT_SHOW_AGAIN, true).apply())
                .create();
    }
}
