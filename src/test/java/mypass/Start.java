/*
 * Runs the app without a device. main passes the picture path and the steps file through system
 * properties to a single JUnit run of Session, prints any failure traces and exits with 0 or 1.
 * Session launches the launcher activity under Robolectric, keeps its own stack of activity
 * controllers and replays each step line as typing, a click, a menu item or a back press. After
 * each step, settle idles the main looper, closes finished activities and hands their results
 * down, and pushes any newly started activity. show then prints the visible texts and the latest
 * toast and saves a PNG of the top window.
 */
package mypass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import mypass.stubs.AndroidKeyStoreProvider;

/**
 * Starts the app's launcher activity under Robolectric, the only host for it here. Commands are read
 * from the steps file, if one is given, one a line: {@code type <id> <text>}, {@code click <id>}, {@code menu <id>},
 * {@code back}. After the start and after each command it prints the texts on screen and writes a
 * PNG of the top window (the path given, numbered from the second screen on).
 */
public final class Start {

    public static void main(String[] args) {
        // The values go through system properties because JUnitCore creates Session itself and
        // cannot hand it arguments; an empty steps value means that only the first screen is
        // shown.
        System.setProperty("start.png", args.length > 0 ? args[0] : "screen.png");
        System.setProperty("start.steps", args.length > 1 ? args[1] : "");
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {

        /**
         * Holds the controllers of the activities this session started, with the top one first;
         * settle keeps it in step with finish and start calls, because nothing else here launches
         * a started activity.
         */
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        /**
         * Counts the PNGs written so far; every picture after the first gets a number.
         */
        private int screens = 0;

        @Test
        public void run() throws Exception {
            // The provider is installed before launch, so any key the first activity needs is
            // found in memory.
            AndroidKeyStoreProvider.install();
            android.content.Context app = ApplicationProvider.getApplicationContext();
            start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            show();
            String steps = System.getProperty("start.steps");
            // Blank lines are skipped. split with limit 3 keeps the spaces inside the typed text,
            // so "type name Anna B" sets "Anna B".
            for (String line : steps.isEmpty() ? new ArrayList<String>() : Files.readAllLines(Paths.get(steps))) {
                if (line.trim().isEmpty())
                    continue;
                System.out.println("> " + line);
                String[] parts = line.trim().split(" ", 3);
                Activity top = stack.peek().get();
                switch (parts[0]) {
                    case "type":
                        ((EditText) find(parts[1])).setText(parts.length > 2 ? parts[2] : "");
                        break;
                    case "click":
                        find(parts[1]).performClick();
                        break;
                    case "menu":
                        // The menu item goes straight to onOptionsItemSelected, using the id
                        // looked up by name, without any options menu being shown.
                        top.onOptionsItemSelected(new RoboMenuItem(id(parts[1])));
                        break;
                    case "back":
                        top.onBackPressed();
                        break;
                    default:
                        System.out.println("unknown command");
                }
                settle();
                show();
            }
        }

        private void start(Intent intent) throws Exception {
            // Only an intent with an explicit component can be started here; setup takes the new
            // activity through create, start and resume.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.push(Robolectric.buildActivity(type, intent).setup());
        }

        /**
         * Lets Task work finish, then follows the activities: a finished one is closed and hands its
         * result to the one below, a started one goes on top (over a stopped one, or alone when it
         * clears the task).
         */
        private void settle() throws Exception {
            idle();
            // getNextStartedActivityForResult takes the intent off the shadow's list, so each
            // start is handled once. It is read before popping, so an activity that both started
            // another and finished in this step still passes on its intent.
            ShadowActivity.IntentForResult next = shadowOf(stack.peek().get()).getNextStartedActivityForResult();
            boolean closed = false;
            // Every finishing activity on top is popped in turn, and its result code and result
            // intent go to the activity below it.
            while (!stack.isEmpty() && stack.peek().get().isFinishing()) {
                Activity done = stack.pop().pause().stop().destroy().get();
                if (!stack.isEmpty())
                    shadowOf(stack.peek().get()).receiveResult(done.getIntent(),
                            shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                closed = true;
            }
            if (next != null && next.intent.getComponent() != null) {
                // FLAG_ACTIVITY_CLEAR_TASK destroys every controller on the stack before the new
                // activity is pushed.
                boolean clear = (next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
                while (!stack.isEmpty() && clear)
                    stack.pop().pause().stop().destroy();
                // The activity below is stopped only if nothing closed in this step; if something
                // did close, the activity now on top was already paused and stopped when it was
                // covered.
                if (!stack.isEmpty() && !closed)
                    stack.peek().pause().stop();
                start(next.intent);
            } else if (closed && !stack.isEmpty())
                stack.peek().restart().resume();
            idle();
        }

        private void idle() throws InterruptedException {
            // Fifty rounds of idling with 20 ms sleeps, about one second in all, give work on
            // other threads time to post back to the main looper.
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }

        private int id(String name) {
            Activity top = stack.peek().get();
            // getIdentifier gives 0 when the app's package has no id of that name.
            return top.getResources().getIdentifier(name, "id", top.getPackageName());
        }

        /** The view with that id in the topmost window that has it. */
        private View find(String name) {
            String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
            // Windows are searched from last to first, so a dialog above the activity wins over a
            // view with the same id beneath it.
            for (int i = windows.length - 1; i >= 0; i--) {
                View view = WindowManagerGlobal.getInstance().getRootView(windows[i]).findViewById(id(name));
                if (view != null)
                    return view;
            }
            throw new IllegalArgumentException("no view " + name);
        }

        private void show() throws Exception {
            if (stack.isEmpty()) {
                System.out.println("(the app has closed)");
                return;
            }
            System.out.println("== " + stack.peek().get().getClass().getSimpleName());
            // the top activity's window and the dialogs and popups above it
            String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
            View decor = stack.peek().get().getWindow().getDecorView();
            View top = null;
            boolean above = false;
            for (String window : windows) {
                View root = WindowManagerGlobal.getInstance().getRootView(window);
                // above turns true at the activity's own decor view and stays true, so windows
                // listed before it are skipped.
                above |= root == decor;
                if (above && root.isShown()) {
                    printTexts(root);
                    // top is set to the decor first and then to each shown window after it, so the
                    // picture is of the last shown window. If the decor itself is not shown, top
                    // stays null and no picture is taken.
                    if (top != null || root == decor)
                        top = root;
                }
            }
            if (ShadowToast.getLatestToast() != null)
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // The toast list is cleared, so each toast is printed only once.
            ShadowToast.reset();
            // A window that has not been laid out yet has width 0 and gets no picture.
            if (top != null && top.getWidth() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
                // The bitmap is filled with white first, so areas the views leave transparent come
                // out white.
                bitmap.eraseColor(Color.WHITE);
                top.draw(new Canvas(bitmap));
                String path = System.getProperty("start.png");
                // On the first call screens is 0, so the path stays as given. On the second call
                // screens becomes 2 and "screen.png" turns into "screen-2.png"; a path without
                // ".png" gets "-2.png" appended.
                if (screens++ > 0)
                    path = path.replaceFirst("(\\.png)?$", "-" + screens + ".png");
                try (FileOutputStream out = new FileOutputStream(path)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("picture: " + path);
            }
        }

        private void printTexts(View view) {
            // getGlobalVisibleRect returns false when none of the view is on screen, so fully
            // clipped views and their children are skipped.
            if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
                return;
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // If the text is empty the hint is shown in parentheses; a view with neither text
                // nor hint prints nothing.
                String shown = text.getText().length() > 0 ? text.getText().toString()
                        : text.getHint() != null ? "(" + text.getHint() + ")" : "";
                String name = "";
                try {
                    if (view.getId() != View.NO_ID)
                        name = view.getResources().getResourceEntryName(view.getId());
                } catch (RuntimeException noName) {
                    // a view without an id of the app's resources
                }
                if (!shown.isEmpty())
                    System.out.println("  " + (view instanceof EditText ? "[" + name + "] " : name.isEmpty() ? "" : name + ": ") + shown);
            }
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
