/*
 * Hides a screen's content and asks for login when the activity resumes after a pause longer than
 * the configured timeout; subclasses supply hideViews.
 */
package mypass.controller;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import mypass.utilities.Utilities;

/**
 * Base activity class.
 *
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected long timeoutCounter = 0;
    protected long TIMEOUT;
    protected boolean exit = false;

    public abstract void hideViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TIMEOUT = Utilities.getTimeoutScreen(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        exit = true;
        timeoutCounter = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: with a TIMEOUT of 30000 ms, a 45000 ms pause hides the views, while a 10000 ms
        // pause does not.
        if (exit && (System.currentTimeMillis() - timeoutCounter) > TIMEOUT) {
            this.hideViews();
            if (!Utilities.viewLoginUp)
                Utilities.login(false, this);
        }
    }
}
