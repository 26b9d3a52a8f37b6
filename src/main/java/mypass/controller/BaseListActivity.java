/*
 * Hosts the app's main screen: a ViewPager of seven category pages (five list pages, then images
 * and videos), kept in step with a header spinner and a back-navigation history stack. The add
 * button, search bar and menu all act on whichever page is current, so every page index means the
 * same category in the spinner texts, fragmentList, the add-button switch and the search and
 * reload switches. The lifecycle methods lock the screen after the app has been away longer than
 * TIMEOUT, using the static activeUser flag to tell in-app navigation apart from leaving the app.
 * The menu also exports and imports Excel files through the system document pickers, with the work
 * run in a Task.
 */
package mypass.controller;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

import mypass.adapters.model.CustomPagerAdapter;
import mypass.adapters.model.SpinnerRowAdapter;
import mypass.controller.creation.NewElementAccountActivity;
import mypass.controller.creation.NewElementBankingActivity;
import mypass.controller.lists.ListAccountsFragment;
import mypass.controller.lists.ListBankingFragment;
import mypass.controller.lists.ListComputerFragment;
import mypass.controller.lists.ListNotesFragment;
import mypass.controller.lists.ListOthersFragment;
import mypass.controller.media.ImagesFragment;
import mypass.controller.media.SelectAlbumActivity;
import mypass.controller.media.VideosFragment;
import mypass.utilities.AppRater;
import mypass.utilities.ExportToExcel;
import mypass.utilities.ImportFromExcel;
import mypass.callbacks.OnViewScroll;
import mypass.utilities.Utilities;
import mypass.utilities.async.Task;

public class BaseListActivity extends AppCompatActivity implements OnViewScroll {

    private FloatingActionButton addElement;
    private ViewPager viewPager;
    private EditText searchItems;
    private Spinner spinnerTab;
    private Toolbar toolbarActivity;
    private AppBarLayout toolbar;
    private RelativeLayout searchItemsViews;

    /**
     * Filled once by getFragments during initLayouts; the position in this list is the pager page
     * index used by every switch below.
     */
    private final List<AbstractFragment> fragmentList = new ArrayList<>(7);
    /**
     * Holds page indexes with the most recent on top and no duplicates; resolveIndexFragments
     * maintains it and onBackPressed consumes it.
     */
    private final Stack<Integer> fragHistory = new Stack<>(); // save the navigation model for back button
    /**
     * Set in onPause when the user really left, so the next onResume runs the timeout check even
     * if activeUser has changed in between.
     */
    private boolean exit = false;
    /**
     * Lock timeout in milliseconds, read from settings at creation and replaced by
     * setTimeoutScreen.
     */
    private long TIMEOUT;

    // timeout screen
    private long timeoutCounter = 0;
    /**
     * Static, so it is shared by every instance; actions that open another screen of the app set
     * it true first, so the pause they cause is not treated as leaving the app.
     */
    public static boolean activeUser = true;

    // storage permission for Excel files
    private final String[] requiredPermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base);
        // init fields
        toolbar = findViewById(R.id.appBarLayout);
        // TIMEOUT must be loaded before the first onResume compares elapsed time with it.
        TIMEOUT = Utilities.getTimeoutScreen(this);
        // rating prompt: shown after some days since installation (3) and a number of launches (4)
        AppRater appRater = new AppRater(this);
        appRater.setDaysBeforePrompt(3);
        appRater.setLaunchesBeforePrompt(4 );
        appRater.setPhrases(R.string.rate_title, R.string.rate_explanation, R.string.rate_now,R.string.rate_later, R.string.no_tks); // texts shown in the popup
        AlertDialog rateDialog = appRater.show();
        if(rateDialog != null){ // we show it only when is necessary
            rateDialog.show();
        }

        // setup object layouts
        initLayouts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a pause that no in-app action announced records the leave time.
        if(!activeUser) {
            timeoutCounter = System.currentTimeMillis();
            exit = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // timeoutCounter starts at 0, so a fresh instance resumed while activeUser is false counts
        // as timed out at once.
        if(!activeUser || exit) {
            // Example: with TIMEOUT 30000, a pause at t and a resume at t + 45000 gives 45000 >
            // 30000, so the content is hidden and login is requested; showViews makes it visible
            // again.
            if(System.currentTimeMillis() - timeoutCounter > TIMEOUT) {
                toolbar.setVisibility(View.GONE);
                viewPager.setVisibility(View.GONE);
                // Skips the login call when Utilities.viewLoginUp is set, so a second login screen
                // is not opened.
                if (!Utilities.viewLoginUp)
                    Utilities.login(false, this);
            }
            exit = false;
        }
        // Cleared on every resume, so the next pause counts as leaving unless an action sets it
        // true again.
        activeUser = false;
    }

    @Override
    public void onBackPressed() {
        // Drops the current page and returns to the one below it. When the stack becomes empty
        // nothing more happens, because super.onBackPressed is never called.
        if(!fragHistory.isEmpty()) {
            fragHistory.pop(); // remove last position
            if (!fragHistory.isEmpty()) { // if there is another position save, reload it
                // Selecting the spinner fires its listener, which pushes the same index back on
                // top, so the stack keeps its order.
                spinnerTab.setSelection(fragHistory.lastElement(), true);
                viewPager.setCurrentItem(fragHistory.lastElement());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Makes the two Excel entries visible whatever their default state in the menu resource.
        menu.findItem(R.id.exportToXLS).setVisible(true);
        menu.findItem(R.id.importFromXLS).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        // activeUser is set only by the items that leave the screen, so that opening
        // AccountActivity or a document picker does not trigger the lock on return.
        switch (item.getItemId()) {
            case android.R.id.home:
                showSearchView();
                break;
            case R.id.logout:
                activeUser = true;
                Utilities.logout(this);
                break;
            case R.id.account:
                activeUser = true;
                startActivity(new Intent(getApplicationContext(), AccountActivity.class));
                overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
                break;
            case R.id.reload:
                reloadCurrentAccounts();
                break;
            case R.id.timeoutScreen:
                showPopupTimeoutScreen();
                break;
            case R.id.exportToXLS:
                activeUser = true;
                excelExportChooseDir();
                break;
            case R.id.importFromXLS:
                activeUser = true;
                excelImportPickFile();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * The order of these additions must match the spinner texts in initLayouts and the page
     * indexes used by the switches. Each call appends seven more fragments, so it is called only
     * once, from initLayouts.
     */
    private List<AbstractFragment> getFragments() {
        fragmentList.add(ListAccountsFragment.createInstance());
        fragmentList.add(ListBankingFragment.createInstance());
        fragmentList.add(ListNotesFragment.createInstance());
        fragmentList.add(ListComputerFragment.createInstance());
        fragmentList.add(ListOthersFragment.createInstance());
        fragmentList.add(ImagesFragment.createInstance());
        fragmentList.add(VideosFragment.createInstance());

        return fragmentList;
    }

    private void showSearchView() {
        searchItemsViews.setVisibility(View.VISIBLE); // show it again
        toolbarActivity.setVisibility(View.GONE);
        Utilities.showKeyboard(this);
        searchItems.requestFocus();
        // setListener(null) removes the end listener left on this view's animator by
        // dismissSearchView; otherwise that listener would hide the bar again when this animation
        // ends.
        searchItemsViews.animate().translationX(0).alpha(1).setDuration(300).setListener(null);
    }

    /**
     * Slides the bar left by the search field's width while fading it out. The reset runs only
     * when the animation ends, and clearing the text fires onTextChanged with an empty string,
     * which removes the current page's filter.
     */
    public void dismissSearchView() {
        if(searchItemsViews.getVisibility() == View.VISIBLE) {
            Utilities.hideKeyboard(this, searchItems);
            searchItemsViews.animate().setDuration(300).translationX(-searchItems.getWidth())
                    .alpha(0.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    searchItems.setText("");
                    // Translation goes back to 0 but alpha stays 0, so showSearchView only has to
                    // fade it in.
                    searchItemsViews.setTranslationX(0);
                    searchItemsViews.setVisibility(View.GONE);
                    searchItemsViews.setAlpha(0.0f);
                    toolbarActivity.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Builds the toolbar, search bar, spinner, pager and add button. The spinner and pager
     * listeners each update the other, so a selection made in either one keeps both in step.
     */
    private void initLayouts() {
        toolbarActivity = findViewById(R.id.toolbar);
        setSupportActionBar(toolbarActivity);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarActivity.setNavigationIcon(R.mipmap.ic_search_white_24dp);
        searchItemsViews = findViewById(R.id.searchItemsView);
        searchItems = findViewById(R.id.editTextSearchItem);
        setSearchTextListeners(); // set listeners to edit text input

        // Seven labels in page order; texts.size() also gives the page count passed to the pager
        // adapter.
        ArrayList<String> texts = new ArrayList<>();
        // prepare texts for header spinner
        texts.add(this.getString(R.string.accounts).toUpperCase());
        texts.add(this.getString(R.string.banking).toUpperCase());
        texts.add(this.getString(R.string.notes).toUpperCase());
        texts.add(this.getString(R.string.computer).toUpperCase());
        texts.add(this.getString(R.string.others).toUpperCase());
        texts.add(this.getString(R.string.images).toUpperCase());
        texts.add(this.getString(R.string.videos).toUpperCase());

        // setup spinner to explore all the categories
        spinnerTab = findViewById(R.id.spinnerText);
        SpinnerRowAdapter adapter = new SpinnerRowAdapter(this, R.layout.media_spinner_rows, texts);
        spinnerTab.setAdapter(adapter);
        spinnerTab.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // When onPageSelected has already set this position, setCurrentItem changes
                // nothing and resolveIndexFragments only moves the same index back to the top, so
                // the two listeners do not loop.
                resolveIndexFragments(position);
                viewPager.setCurrentItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do
            }
        });

        addElement = findViewById(R.id.floatButtonAdd);
        addElement.bringToFront();

        viewPager = findViewById(R.id.viewPager);
        CustomPagerAdapter pagerAdapter = new CustomPagerAdapter(getSupportFragmentManager(), texts.size(), getFragments());
        // A limit of 7 covers every page, so no fragment is destroyed and each fragmentList entry
        // stays the live instance used by search, reload and onActivityResult.
        viewPager.setOffscreenPageLimit(7); // ensure the app not destroy instances
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // nothing to do
            }

            @Override
            public void onPageSelected(int position) {
                resolveIndexFragments(position);
                // Pages 5 and 6 (images and videos) lose the search icon because searchItems only
                // filters pages 0 to 4.
                spinnerTab.setSelection(position, true);
                // disable/enable search button
                if(position == 5 || position == 6)
                    toolbarActivity.setNavigationIcon(null);
                else
                    toolbarActivity.setNavigationIcon(R.mipmap.ic_search_white_24dp);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // nothing to do
            }
        });

        // open the creation screen that matches the current page
        addElement.setOnClickListener(v -> {
            activeUser = true;
            // Pages 0, 2, 3 and 4 share NewElementAccountActivity and differ only in the
            // accounttype extra (0, 1, 2, 3). Page 1 opens the banking form. The media pages
            // request a result, which onActivityResult matches by codes 2000 and 2001.
            switch (viewPager.getCurrentItem()) {
                case 0:
                    Intent i1 = new Intent(this, NewElementAccountActivity.class);
                    i1.putExtra("accounttype", 0);
                    startActivity(i1);
                    overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
                    break;
                case 1:
                    startActivity(new Intent(getApplicationContext(), NewElementBankingActivity.class));
                    overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
                    break;
                case 2:
                    Intent i2 = new Intent(this, NewElementAccountActivity.class);
                    i2.putExtra("accounttype", 1);
                    startActivity(i2);
                    overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
                    break;
                case 3:
                    Intent i3 = new Intent(this, NewElementAccountActivity.class);
                    i3.putExtra("accounttype", 2);
                    startActivity(i3);
                    overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
                    break;
                case 4:
                    Intent i4 = new Intent(this, NewElementAccountActivity.class);
                    i4.putExtra("accounttype", 3);
                    startActivity(i4);
                    overridePendingTransition(R.anim.anim_slide_enter, R.anim.anim_slide_exit);
                    break;
                case 5:
                    Intent i5 = new Intent(this, SelectAlbumActivity.class);
                    i5.putExtra("type", 1);
                    startActivityForResult(i5, 2000);
                    break;
                case 6:
                    Intent i6 = new Intent(this, SelectAlbumActivity.class);
                    i6.putExtra("type", 2);
                    startActivityForResult(i6, 2001);
                    break;
                default:
                    break;
            }
        });
    }

    private void setSearchTextListeners() {
        // listener for virtual keyboard action listener
        searchItems.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's Done action closes the search bar, and with it the filter. Other
            // actions return false, so the default handling still runs.
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                dismissSearchView();
                return true;
            }
            return false;
        });

        // listener for Edit text content change
        searchItems.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke, not only when editing ends.
                searchItems(s);
            }

            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { /* ignore it */ }
            @Override public void afterTextChanged(Editable s) { /* ignore it */ }
        });

        // listener for back view click
        findViewById(R.id.backIcon).setOnClickListener(view -> dismissSearchView());
    }

    /**
     * Sends the query to the current list page. Media pages 5 and 6 fall to the default case and
     * are not filtered.
     */
    private void searchItems(CharSequence item) {
        switch(viewPager.getCurrentItem()) {
            case 0:
                fragmentList.get(0).filterAccountsBy(item);
                break;
            case 1:
                fragmentList.get(1).filterAccountsBy(item);
                break;
            case 2:
                fragmentList.get(2).filterAccountsBy(item);
                break;
            case 3:
                fragmentList.get(3).filterAccountsBy(item);
                break;
            case 4:
                fragmentList.get(4).filterAccountsBy(item);
                break;
            default:
                break;
        }
    }

    /**
     * Reloads only the visible list page; on the media pages it does nothing.
     */
    private void reloadCurrentAccounts() {
        switch(viewPager.getCurrentItem()) {
            case 0:
                fragmentList.get(0).getAccounts();
                break;
            case 1:
                fragmentList.get(1).getAccounts();
                break;
            case 2:
                fragmentList.get(2).getAccounts();
                break;
            case 3:
                fragmentList.get(3).getAccounts();
                break;
            case 4:
                fragmentList.get(4).getAccounts();
                break;
            default:
                break;
        }
    }

    /**
     * Called after a successful import so that all five list pages show the imported rows; the
     * media pages are left alone.
     */
    private void reloadAllAccounts() {
        fragmentList.get(0).getAccounts();
        fragmentList.get(1).getAccounts();
        fragmentList.get(2).getAccounts();
        fragmentList.get(3).getAccounts();
        fragmentList.get(4).getAccounts();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 2000 and 2001 come from the add button on the media pages, 11 and 12 from the Excel
        // document pickers. Other codes are ignored.
        if(requestCode == 2000) { // hide images
            if(resultCode == Activity.RESULT_OK && Objects.nonNull(data)) {
                // The list is read without a type check, hence the unchecked suppression; nothing
                // is hidden when the extra is missing or empty.
                ArrayList images = data.getParcelableArrayListExtra("images");
                boolean delete = data.getBooleanExtra("delete", false);
                if (Objects.nonNull(images) && !images.isEmpty())
                    ((ImagesFragment) fragmentList.get(5)).hideImages(images, delete);
            }
        } else if(requestCode == 2001) { // hide videos
            if(resultCode == Activity.RESULT_OK && Objects.nonNull(data)) {
                // The video result is also read from the extra named images.
                ArrayList videos = data.getParcelableArrayListExtra("images");
                boolean delete = data.getBooleanExtra("delete", false);
                if (Objects.nonNull(videos) && !videos.isEmpty())
                    ((VideosFragment) fragmentList.get(6)).hideVideos(videos, delete);
            }
        } else if(requestCode == 11) { // export
            // The content URI chosen in the create-document picker is opened for writing, and the
            // stream is handed to exportToExcel.
            if(resultCode == Activity.RESULT_OK && Objects.nonNull(data) && Objects.nonNull(data.getData())) {
                try {
                    exportToExcel(this, getContentResolver().openOutputStream(data.getData()));
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.errorToExport, Toast.LENGTH_LONG).show();
                }
            }
        } else if(requestCode == 12) { // import
            if(resultCode == Activity.RESULT_OK && Objects.nonNull(data) && Objects.nonNull(data.getData())) {
                try {
                    importFromExcel(getContentResolver().openInputStream(data.getData()));
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.generic_error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Example: on an empty stack, selecting 2 pushes 0 and then 2, giving [0, 2]; selecting 0 next
     * removes the old 0 and pushes it, giving [2, 0]. The Integer cast makes remove delete by
     * value instead of by index.
     */
    private void resolveIndexFragments(int position) { // only keep the Stack history stable
        if(fragHistory.isEmpty())
            fragHistory.push(0);

        if(fragHistory.contains(position))
            fragHistory.remove((Integer)position);

        fragHistory.push(position);
    }

    /**
     * Undoes the hiding done in onResume when the lock timed out.
     */
    public void showViews() {
        toolbar.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Passes Task four lambdas in order: one that shows an uncancellable progress dialog, the
     * export itself, a success handler and a failure handler. Both handlers post to the UI thread
     * with runOnUiThread before dismissing the dialog or showing anything.
     */
    private void exportToExcel(Context context, OutputStream outputStream) {
        try(Task task = new Task()) {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            // A one-element array, because a lambda can only capture effectively final locals but
            // must still write the result code.
            final int[] errorCode = new int[] {-1};

            task.execute(() -> { // on task start
                progressDialog.setMessage(getString(R.string.exporting));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }, () -> // task default operations
                errorCode[0] = ExportToExcel.export(context, outputStream),
                    () -> // on ok
                    this.runOnUiThread(() -> {
                        progressDialog.dismiss();
                        // Code 1 means success, 2 or 4 an error, 3 nothing to export. Any other
                        // value, including -1 left by an export that never set it, dismisses the
                        // dialog with no message.
                        if(errorCode[0] == ExportToExcel.CREATED) // ok
                            Toast.makeText(context, R.string.okToExport, Toast.LENGTH_LONG).show();
                        else if (errorCode[0] == ExportToExcel.EXCEPTION || errorCode[0] == ExportToExcel.NO_SDCARD) // io or permissions denied
                            Toast.makeText(context, R.string.errorToExport, Toast.LENGTH_LONG).show();
                        else if (errorCode[0] == ExportToExcel.NOTHING) // no items to set
                            Toast.makeText(context, R.string.nothingToExport, Toast.LENGTH_LONG).show();
                    }), () -> // on error or fail
                    this.runOnUiThread(() -> {
                        progressDialog.dismiss();
                        // if there is any error, let the user know
                        new androidx.appcompat.app.AlertDialog.Builder(context)
                                .setPositiveButton("OK", (dialog, i) -> {
                                    // nothing to do
                                })
                                .setTitle(R.string.error_lbl)
                                .setMessage(R.string.generic_error)
                                .create().show();
                    }));
        }
    }

    /**
     * Same four-step Task pattern as exportToExcel, but the work step reads the stream with
     * ImportFromExcel and keeps its result code.
     */
    private void importFromExcel(InputStream inputStream) {
        try(Task task = new Task()) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            final int[] errorCode = new int[] {-1};

            task.execute(() -> { // on task start
                progressDialog.setMessage(getString(R.string.importXLS));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }, () -> { // task default operations
                ImportFromExcel importFromExcel = new ImportFromExcel(this);
                importFromExcel.read(inputStream);
                errorCode[0] = importFromExcel.getResultCode();
            }, () -> // on ok
                    this.runOnUiThread(() -> {
                        progressDialog.dismiss();
                        // Only code 1 counts as success and triggers the reload of every list
                        // page; any other code shows the generic error dialog.
                        if(errorCode[0] == 1) { // ok
                            Toast.makeText(this, R.string.ok_operation, Toast.LENGTH_LONG).show();
                            // reload all accounts
                            reloadAllAccounts();
                        } else { // if other state, let the user know
                            new androidx.appcompat.app.AlertDialog.Builder(this)
                                    .setPositiveButton("OK", (dialog, i) -> {
                                        // nothing to do
                                    })
                                    .setTitle(R.string.error_lbl)
                                    .setMessage(R.string.generic_error)
                                    .create().show();
                        }
                    }), () -> // on error or fail
                    this.runOnUiThread(() -> {
                        progressDialog.dismiss();
                        // if there is any error, let the user know
                        new androidx.appcompat.app.AlertDialog.Builder(this)
                                .setPositiveButton("OK", (dialog, i) -> {
                                    // nothing to do
                                })
                                .setTitle(R.string.error_lbl)
                                .setMessage(R.string.generic_error)
                                .create().show();
                    }));
        }
    }

    private void excelExportChooseDir() {
        // Lets the user choose where to create the file, with password_protect.xls suggested as
        // its name; the result returns to onActivityResult under code 11.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*"); // all types
        intent.putExtra(Intent.EXTRA_TITLE, "password_protect.xls");
        startActivityForResult(intent, 11); // ret code
    }

    private void excelImportPickFile() {
        // Opens an existing file of any type; the result returns under code 12.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 12); // ret code
    }

    /**
     * Reads a number of seconds from the popup. Empty input closes the dialog and keeps the
     * current timeout; input that is not a number shows a toast and sets the timeout to 1 second.
     */
    private void showPopupTimeoutScreen() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(BaseListActivity.this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.popup_timeout_logout, null);
        builder.setView(dialogLayout);
        final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
        EditText inputSeconds = dialogLayout.findViewById(R.id.inputSeconds);
        dialogLayout.findViewById(R.id.accept).setOnClickListener(v -> {
            alertDialog.dismiss();
            String seconds = inputSeconds.getText().toString();
            if (!seconds.isEmpty()) {
                try {
                    setTimeoutScreen(Integer.parseInt(seconds));
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "Not a number", Toast.LENGTH_SHORT).show();
                    setTimeoutScreen(1);
                }
            }
        });
        dialogLayout.findViewById(R.id.dismiss).setOnClickListener(v -> alertDialog.dismiss());
        alertDialog.show();
    }

    /**
     * Converts seconds to milliseconds (30 gives 30000), saves the value under the key
     * timeoutscreen in the preferences file of the same name, and updates TIMEOUT so the next
     * onResume check uses it without a restart.
     */
    private void setTimeoutScreen(int seconds) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("timeoutscreen", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sharedPreferences.edit();
        long timeout = seconds * 1000L;
        ed.putLong("timeoutscreen", timeout);
        ed.apply();
        TIMEOUT = timeout;
    }

    /**
     * The OnViewScroll methods let other code show, hide or query the add button without holding a
     * reference to it.
     */
    @Override
    public void showFAB() { this.addElement.show(); }

    @Override
    public void hideFAB() { this.addElement.hide(); }

    @Override
    public boolean isVisible() { return this.addElement.isShown(); }
}
