/* Part of the phone stand-in (a device; see README): runs the app under Robolectric, driven from standard input. */
package phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the phone (a device): runs the app's launcher activity under Robolectric and lets a
 * user drive it from standard input, one command a line, echoing each command and printing the
 * screen after it. Commands: show, tap ID|TEXT, type ID TEXT, item LISTID N, back, dialog N,
 * pick FILE, start CLASS key=value..., wait, shot FILE.png. Started by {@link #main} as a JUnit run
 * of its one session method (see README for the class path and JVM settings).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
    private PrintStream out;
    private Stack stack;
    private final Screen screen = new Screen();

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Phone.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        if (System.getenv("PHONE_LOG") != null) {
            ShadowLog.stream = System.err;
        }
        stack = new Stack(out);
        storage(true);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        if (System.getProperty("phone.data") != null) {
            out.println("phone: storage kept in " + System.getProperty("phone.data") + " (remove it for a new phone)");
        }
        try {
            stack.startFromApplication(launcher());
            settle(10);
        } catch (RuntimeException e) {
            crash(out, e);
        }
        out.println("phone: " + stack.names() + " is up; reading commands");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                run(line);
                settle(10);
            } catch (Throwable e) {
                if (e instanceof IllegalArgumentException || e instanceof IllegalStateException) {
                    out.println("! " + e.getMessage());
                } else {
                    crash(out, e);
                }
                settle(10);
            }
            storage(false);
            out.print(screenText());
        }
    }

    /** Prints what went wrong in the app: each exception with its frames down to where the phone called in. */
    static void crash(PrintStream out, Throwable e) {
        for (String prefix = "! "; e != null; e = e.getCause(), prefix = "! caused by: ") {
            out.println(prefix + e);
            for (StackTraceElement frame : e.getStackTrace()) {
                if (frame.getClassName().startsWith("phone.") || frame.getClassName().startsWith("org.junit.")) {
                    break;
                }
                if (!frame.getClassName().startsWith("org.robolectric.")) {
                    out.println("    at " + frame);
                }
            }
        }
    }

    /**
     * The phone's storage outlives a run: the app's data directory (files, preferences, databases)
     * and the external storage are kept in the folder named by -Dphone.data (restored at start,
     * saved after each command). Without the setting each run starts as a new phone.
     */
    private static void storage(boolean restore) throws IOException {
        String folder = System.getProperty("phone.data");
        if (folder == null) {
            return;
        }
        File[] devices = {RuntimeEnvironment.getApplication().getDataDir(), Environment.getExternalStorageDirectory()};
        String[] names = {"data", "sdcard"};
        for (int i = 0; i < devices.length; i++) {
            Path kept = Paths.get(folder, names[i]);
            if (restore) {
                copy(kept, devices[i].toPath());
            } else {
                delete(kept);
                copy(devices[i].toPath(), kept);
            }
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (java.util.stream.Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void delete(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (java.util.stream.Stream<Path> paths = Files.walk(path)) {
            for (Path each : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(each);
            }
        }
    }

    /** The launcher activity of the app, from its manifest's MAIN/LAUNCHER intent filter. */
    private static Intent launcher() {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        if (intent == null) {
            throw new IllegalStateException("no launcher activity in the manifest of " + app);
        }
        return intent;
    }

    private void run(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        Activity top = stack.top();
        switch (words[0]) {
            case "show":
                break;
            case "tap":
                tap(view(top, rest));
                break;
            case "type": {
                String[] parts = rest.split("\\s+", 2);
                type(view(top, parts[0]), parts.length > 1 ? parts[1] : "");
                break;
            }
            case "item": {
                String[] parts = rest.split("\\s+");
                if (parts.length != 2) {
                    throw new IllegalArgumentException("use: item LISTID N");
                }
                item(view(top, parts[0]), Integer.parseInt(parts[1]));
                break;
            }
            case "back":
                back(top);
                break;
            case "dialog":
                dialog(top, Integer.parseInt(rest));
                break;
            case "pick":
                stack.pick(rest);
                break;
            case "start":
                start(rest);
                break;
            case "wait":
                waitForApp();
                break;
            case "shot":
                if (top == null) {
                    throw new IllegalStateException("no app on the screen");
                }
                Screen.shot(top, rest);
                out.println("(saved " + rest + ")");
                break;
            default:
                throw new IllegalArgumentException("commands: show, tap ID|TEXT, type ID TEXT, item LISTID N, back, dialog N, "
                        + "pick FILE, start CLASS key=value..., wait, shot FILE.png");
        }
    }

    private View view(Activity top, String query) {
        if (stack.choosingPicture()) {
            throw new IllegalStateException("the picture chooser is open: `pick FILE` or `back`");
        }
        View view = Screen.find(top, query);
        if (view == null && Screen.scrollTo(top, query)) {
            settle(2);
            view = Screen.find(top, query);
        }
        if (view == null) {
            throw new IllegalArgumentException("no visible view a finger can reach has id or text \"" + query + "\"");
        }
        // A parent that scrolls (a ScrollView) brings the view on the screen, as a user would before touching it.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        return view;
    }

    /** Clicks what a finger on the view would: the view or its nearest clickable parent, or the list row it is in; else says nothing was tapped. */
    private void tap(View view) {
        for (View at = view; at != null; ) {
            if (at.isClickable()) {
                if (!at.isEnabled()) {
                    throw new IllegalStateException("nothing tapped: it is disabled");
                }
                at.performClick();
                return;
            }
            ViewParent parent = at.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
            at = parent instanceof View ? (View) parent : null;
        }
        throw new IllegalStateException("nothing tapped: neither it nor a parent of it is clickable");
    }

    /** Sets the text of a code-box view through its setPassword, else of an edit field or a custom view's setText. */
    private static void type(View view, String text) throws Exception {
        view.requestFocus();
        for (String name : new String[] {"setPassword", "setText"}) {
            for (Class<?> parameter : new Class<?>[] {String.class, CharSequence.class}) {
                try {
                    Method method = view.getClass().getMethod(name, parameter);
                    method.invoke(view, text);
                    return;
                } catch (NoSuchMethodException e) {
                    // try the next form
                }
            }
        }
        throw new IllegalArgumentException(view.getClass().getName() + " takes no text");
    }

    private void item(View view, int position) {
        if (!(view instanceof AdapterView)) {
            throw new IllegalArgumentException(view.getClass().getSimpleName() + " is no list");
        }
        AdapterView<?> list = (AdapterView<?>) view;
        if (list.getAdapter() == null || position < 0 || position >= list.getAdapter().getCount()) {
            throw new IllegalArgumentException("no row " + position);
        }
        if (list instanceof Spinner) {
            list.setSelection(position);
            return;
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null && list instanceof AbsListView) {
            list.setSelection(position);
            settle(2);
            row = list.getChildAt(position - list.getFirstVisiblePosition());
        }
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The back key, sent to the window on top (a popup, a dialog or the activity). */
    private void back(Activity top) {
        if (stack.choosingPicture()) {
            stack.cancelPicture();
            return;
        }
        if (top == null) {
            throw new IllegalStateException("no app on the screen");
        }
        java.util.List<View> windows = Screen.windows(top);
        View window = windows.get(windows.size() - 1);
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Presses a dialog's button (1 positive, 2 negative, 3 neutral) or picks row N of a list dialog. */
    private void dialog(Activity top, int n) {
        Dialog dialog = Screen.dialog(top);
        if (dialog == null) {
            throw new IllegalStateException("no dialog is open");
        }
        if (!(dialog instanceof AlertDialog)) {
            throw new IllegalStateException(dialog.getClass().getSimpleName() + " has no buttons: use tap or back");
        }
        AlertDialog alert = (AlertDialog) dialog;
        ListView list = alert.getListView();
        if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
            item(list, n);
            return;
        }
        int[] which = {0, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
        Button button = n >= 1 && n <= 3 ? alert.getButton(which[n]) : null;
        if (button == null || button.getVisibility() != View.VISIBLE) {
            throw new IllegalArgumentException("the dialog has no button " + n);
        }
        button.performClick();
    }

    /** Starts an activity with string extras, as the kit does from the application. */
    private void start(String rest) throws Exception {
        String[] words = rest.split("\\s+");
        Intent intent = new Intent();
        intent.setClassName(RuntimeEnvironment.getApplication(), activityClass(words[0]));
        for (int i = 1; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException("extras are key=value: " + words[i]);
            }
            intent.putExtra(words[i].substring(0, eq), words[i].substring(eq + 1));
        }
        stack.startFromApplication(intent);
    }

    /** The manifest's activity with that full name, or the one whose name ends with it. */
    private static String activityClass(String name) throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(app, PackageManager.GET_ACTIVITIES).activities;
        Map<String, String> found = new TreeMap<>();
        if (name.contains(".")) {
            try {
                Class.forName(name, false, Phone.class.getClassLoader());
                return name;
            } catch (ClassNotFoundException e) {
                // look in the manifest
            }
        }
        for (ActivityInfo info : activities) {
            if (info.name.equals(name)) {
                return name;
            }
            if (info.name.endsWith("." + name)) {
                found.put(info.name, info.name);
            }
        }
        if (found.size() != 1) {
            throw new IllegalArgumentException(found.isEmpty() ? "no activity " + name + " in the manifest" : "which one? " + found.keySet());
        }
        return found.keySet().iterator().next();
    }

    /** Lets the main looper and the app's threads run a few steps, starting and finishing activities on the way. */
    private void settle(int steps) {
        for (int i = 0; i < steps; i++) {
            stack.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
        stack.pump();
    }

    /** Runs the app until the screen and its threads stay unchanged for a second (at most 20 s). */
    private void waitForApp() {
        long end = System.currentTimeMillis() + 20000;
        long stableSince = System.currentTimeMillis();
        String last = null;
        while (System.currentTimeMillis() < end) {
            stack.pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            sleep(100);
            stack.pump();
            String state = quietScreen() + busyThreads();
            if (!state.equals(last) || busyThreads().contains("busy")) {
                last = state;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince >= 1000) {
                return;
            }
        }
        out.println("(still busy after 20 s)");
    }

    private String quietScreen() {
        Activity top = stack.top();
        return new Screen().text(top, stack.names()) + stack.choosingPicture();
    }

    /** The app's live threads; "busy" if one of them is running or blocked rather than waiting. */
    private static String busyThreads() {
        StringBuilder threads = new StringBuilder();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread == Thread.currentThread() || thread.isDaemon()) {
                continue;
            }
            threads.append(thread.getId()).append(',');
            Thread.State state = thread.getState();
            if (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED) {
                threads.append("busy,");
            }
        }
        return threads.toString();
    }

    private String screenText() {
        Activity top = stack.top();
        if (top == null) {
            return "screen: (the app is closed; `start CLASS` opens a screen)\n";
        }
        String title = "screen: " + top.getClass().getSimpleName() + "   [" + stack.names() + "]";
        if (stack.choosingPicture()) {
            return title + "\n  (picture chooser open: `pick FILE` or `back`)\n";
        }
        return screen.text(top, title);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
