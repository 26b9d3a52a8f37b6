/*
 * Shows the signed-in app account's username with buttons to log out, edit the account or delete
 * it. When the screen comes back to the foreground, it hides its content and may ask for login,
 * unless it is returning from the edit screen. onPause and onResume decide this through the exit
 * flag and the static fromIntent flag. Deleting goes through a confirmation dialog, then a Task
 * that removes the stored image and video files, deletes the account and opens LoginActivity.
 */
package mypass.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import java.io.File;

import mypass.controller.edit.EditAppAccountActivity;
import mypass.datasource.DBController;
import mypass.utilities.Utilities;
import mypass.utilities.async.Task;

public class AccountActivity extends AppCompatActivity implements
        View.OnClickListener {

    private TextView textUser;
    private AppBarLayout toolbar;
    private RelativeLayout hideView;
    private ScrollView scrollView;
    /**
     * Set by onPause, so it stays false only until the first pause; onResume reads it to tell a
     * fresh start from a return.
     */
    private boolean exit = false;
    private String username;
    /**
     * Static, so every instance shares it; it is set when the edit screen is launched and cleared
     * at the end of each onResume, so it excuses exactly one resume.
     */
    private static boolean fromIntent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account);

        scrollView = findViewById(R.id.scrollViewElements);

        toolbar = findViewById(R.id.appBarLayout);

        hideView = findViewById(R.id.hideView);

        Toolbar tmpToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(tmpToolbar);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tmpToolbar.setNavigationOnClickListener(v -> onBackPressed());

        textUser = findViewById(R.id.textView3);

        // The username from DBController is appended to the layout's own text, but onResume
        // replaces that text right afterwards.
        username = DBController.getInstance(this).getAppAccount().getUsername();

        textUser.append(" " + username);

        Button logout = findViewById(R.id.button_home_Logout);
        Button edit = findViewById(R.id.floatButton_home_edit);
        Button remove = findViewById(R.id.floatButton_home_Remove);

        edit.setOnClickListener(this);
        remove.setOnClickListener(this);
        logout.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed, which finishes the activity, so the slide animation
        // applies to that exit.
        this.overridePendingTransition(R.anim.anim_slide_left_to_right, R.anim.anim_slide_right_to_left);
    }

    @Override
    protected void onPause() {
        super.onPause();
        exit = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: after the user leaves the app and returns, exit is true and fromIntent is
        // false, so the content is hidden; after returning from EditAppAccountActivity, fromIntent
        // is true and nothing is hidden.
        if (exit && !fromIntent) {
            // Se non c'è l'intenzione di aprire EditAppAccountActivity allora imposto la visibilità degli elementi a View.GONE
            hideViews();
            // The static viewLoginUp flag is checked first, so login is not requested again while
            // it is set.
            if (!Utilities.viewLoginUp)
                Utilities.login(false, this);
        }
        // Cleared on every resume, so a later return from the background is guarded again.
        fromIntent = false;

        // Reloaded on each resume so that a username changed in the edit screen is shown; setText
        // replaces the earlier text instead of appending to it.
        username = DBController.getInstance(this).getAppAccount().getUsername();
        textUser.setText(getResources().getString(R.string.welcome) + " " + username);
    }

    /**
     * Reverses hideViews: it shows the app bar and the scrolling content and hides the covering
     * view.
     */
    public void showViews() {
        toolbar.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        hideView.setVisibility(View.GONE);
    }

    /**
     * Hides the account details and the app bar and shows hideView in their place.
     */
    private void hideViews() {
        scrollView.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
        hideView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // The reload entry of the shared menu is hidden on this screen.
        menu.findItem(R.id.reload).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        if (id == R.id.logout)
            Utilities.logout(this);

        // Returns true for every item, so all selections count as handled; only logout triggers an
        // action.
        return true;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.button_home_Logout:
                // Clears the logged flag in the private preferences file of the same name; apply
                // writes it in the background.
                SharedPreferences pref = getSharedPreferences("logged", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("logged", false);
                editor.apply();
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return
                // to the account screen after logout.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
                break;
            case R.id.floatButton_home_Remove:
                deleteAccountAlertDialog();
                break;
            case R.id.floatButton_home_edit:
                startActivity(new Intent(getApplicationContext(), EditAppAccountActivity.class));
                // Set so that the onResume following the edit screen neither hides the content nor
                // asks for login.
                fromIntent = true;
                break;
            default:
                break;
        }
    }

    private void deleteAccountAlertDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle2);

        alertDialogBuilder.setTitle(R.string.delete_account);

        alertDialogBuilder.setCancelable(false); // So only button clicks will close the dialog

        alertDialogBuilder.setMessage(getResources().getString(R.string.are_you_sure) + " " + getResources().getString(R.string.all_data_lost));

        // Only the positive button starts the deletion; the negative one just closes the dialog.
        alertDialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> delete());

        alertDialogBuilder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());

        alertDialogBuilder.show();
    }

    private void delete() {

        // The Task is opened with try-with-resources, so it is closed when this block ends, after
        // execute has been called.
        try (Task task = new Task()) {

            // Makes the overlay and progress bar visible before the background work begins.
            Runnable showProgress = () -> {
                findViewById(R.id.overlay).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            };

            // The completion and error callbacks post their view changes through runOnUiThread, so
            // the changes run on the main thread whichever thread Task invokes them on.
            Runnable onDeleted = () -> runOnUiThread(() -> {
                findViewById(R.id.overlay).setVisibility(View.GONE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.account_deleted, Toast.LENGTH_SHORT).show();
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);  // si impedisce di tornare indietro mediante pulsante back (tutto quanto precedente viene cancellato e si apre LoginActivity)
                startActivity(i);
                finish();
            });

            // On failure the progress views are hidden and an error dialog is shown; pressing OK
            // finishes the activity.
            Runnable onError = () -> runOnUiThread(() -> {
                findViewById(R.id.overlay).setVisibility(View.GONE);
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                new AlertDialog.Builder(AccountActivity.this)
                        .setPositiveButton("OK", (dialog, which) -> finish())
                        .setTitle(R.string.error_lbl)
                        .setMessage(R.string.generic_error)
                        .create()
                        .show();
            });

            // Hands execute the progress runnable, the deletion work, and the success and error
            // callbacks, in that order.
            task.execute(showProgress, () -> {
                // The deletion work removes the media files first and the account last, so the
                // file paths can still be read from the database while the files are being
                // deleted.
                DBController dbController = DBController.getInstance(this);

                // delete the images and videos
                try (Cursor cursor = dbController.getAllImages()) {
                    // An empty cursor skips the loop; otherwise each row's path column is read,
                    // and the file at a non-null path is deleted until moveToNext returns false.
                    // Example: three image rows give three delete attempts.
                    if (cursor.getCount() != 0) {
                        do {
                            String path = cursor.getString(cursor.getColumnIndex("path"));
                            if (path != null)
                                new File(path).delete();
                        } while (cursor.moveToNext());
                    }
                }

                // Video files are removed the same way, from the paths that getAllVideos returns.
                try (Cursor cursor = dbController.getAllVideos()) {
                    if (cursor.getCount() != 0) {
                        do {
                            String path = cursor.getString(cursor.getColumnIndex("path"));
                            if (path != null)
                                new File(path).delete();
                        } while (cursor.moveToNext());
                    }
                }

                // Runs only after all image and video rows have been handled, and removes the
                // account itself.
                dbController.deleteAppAccount();
            }, onDeleted, onError);
        }
    }
}
