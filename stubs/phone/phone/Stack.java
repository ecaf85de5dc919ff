/* Part of the phone stand-in (a device; see README): runs the app under Robolectric, driven from standard input. */
package phone;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the phone's activity manager: the app's task (a stack of activities), which starts
 * what the app asks for, hands results back, goes back when an activity finishes, and plays the
 * picture chooser or camera for picture requests.
 */
class Stack {
    /** An activity on the stack, with who started it for a result. */
    static class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        Entry caller;
        int requestCode = -1;
        boolean resumed;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller) {
            this.controller = controller;
            this.activity = controller.get();
        }
    }

    /** A picture request the app is waiting on: who asked, with which code, and the request. */
    private static class PictureRequest {
        Entry caller;
        int requestCode;
        Intent intent;
    }

    private final List<Entry> entries = new ArrayList<>();
    private final PrintStream out;
    private Activity last;
    private PictureRequest picture;
    private int pictures;

    Stack(PrintStream out) {
        this.out = out;
    }

    Activity top() {
        return entries.isEmpty() ? null : entries.get(entries.size() - 1).activity;
    }

    boolean choosingPicture() {
        return picture != null;
    }

    String names() {
        StringBuilder names = new StringBuilder();
        for (Entry entry : entries) {
            names.append(names.length() == 0 ? "" : " > ").append(entry.activity.getClass().getSimpleName());
        }
        return names.toString();
    }

    /** Starts activities the app asked for and removes the finished ones, until nothing is left to do. */
    boolean pump() {
        boolean any = false;
        // At most 100 starts or removals happen per call in this stub, unlike Android, which puts
        // no such cap on the activities an app starts or finishes.
        for (int guard = 0; guard < 100; guard++) {
            ShadowActivity.IntentForResult started = last == null ? null : shadowOf(last).getNextStartedActivityForResult();
            if (started != null) {
                start(started.intent, started.requestCode);
            } else if (!reap()) {
                break;
            }
            any = true;
        }
        return any;
    }

    /** Asks to start an activity from the application, as a launcher or a kit does. */
    void startFromApplication(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (last == null) {
            start(intent, -1);
        } else {
            RuntimeEnvironment.getApplication().startActivity(intent);
        }
    }

    private void start(Intent intent, int requestCode) {
        Entry caller = entries.isEmpty() ? null : entries.get(entries.size() - 1);
        // No activity runs for a picture request in this stub: the request is held until pick or
        // cancelPicture answers it. On Android the system resolves such an intent to a gallery,
        // chooser or camera app that runs as its own activity.
        if (isPictureRequest(intent)) {
            picture = new PictureRequest();
            picture.caller = caller;
            picture.requestCode = requestCode;
            picture.intent = intent;
            background(caller);
            out.println("(the phone opens its picture chooser: answer with `pick FILE` or `back`)");
            return;
        }
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info != null) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        Class<? extends Activity> type = null;
        try {
            type = component == null ? null : Class.forName(component.getClassName(), true, getClass().getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            type = null;
        }
        // An intent that resolves to no activity only prints a notice here, plus RESULT_CANCELED
        // to a caller that asked for a result. On Android, startActivity and
        // startActivityForResult throw ActivityNotFoundException instead.
        if (type == null) {
            out.println("(no app on this phone opens " + intent + ")");
            if (requestCode >= 0 && caller != null) {
                shadowOf(caller.activity).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            while (!entries.isEmpty()) {
                remove(entries.get(entries.size() - 1));
            }
            caller = null;
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int at = -1;
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).activity.getClass() == type) {
                    at = i;
                }
            }
            if (at >= 0) {
                while (entries.size() > at + 1) {
                    remove(entries.get(entries.size() - 1));
                }
                Entry existing = entries.get(at);
                if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                    existing.controller.newIntent(intent);
                    front(existing);
                    return;
                }
                remove(existing);
                caller = entries.isEmpty() ? null : entries.get(entries.size() - 1);
            }
        }
        launch(type, intent, caller, requestCode);
    }

    private void launch(Class<? extends Activity> type, Intent intent, Entry caller, int requestCode) {
        Entry previous = entries.isEmpty() ? null : entries.get(entries.size() - 1);
        if (previous != null) {
            pause(previous);
        }
        Entry entry = new Entry(Robolectric.buildActivity(type, intent));
        entry.caller = requestCode >= 0 ? caller : null;
        entry.requestCode = requestCode;
        last = entry.activity;
        entries.add(entry);
        try {
            entry.controller.setup();
            entry.resumed = true;
        } catch (RuntimeException e) {
            out.println("! the app crashed starting " + type.getSimpleName() + ":");
            Phone.crash(out, e);
            entries.remove(entry);
            if (previous != null) {
                front(previous);
            }
            return;
        }
        background(previous);
    }

    /** Removes one finished activity: its result goes to its caller, and the one below comes to the front. */
    private boolean reap() {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if (!entry.activity.isFinishing() && !entry.activity.isDestroyed()) {
                continue;
            }
            boolean wasTop = i == entries.size() - 1;
            pause(entry);
            entries.remove(i);
            if (entry.caller != null && entries.contains(entry.caller)) {
                ShadowActivity shadow = shadowOf(entry.activity);
                shadowOf(entry.caller.activity).callOnActivityResult(entry.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (wasTop && !entries.isEmpty() && picture == null) {
                front(entries.get(entries.size() - 1));
            }
            destroy(entry);
            return true;
        }
        return false;
    }

    private void remove(Entry entry) {
        entries.remove(entry);
        destroy(entry);
    }

    private void destroy(Entry entry) {
        if (!entry.activity.isDestroyed()) {
            background(entry);
            entry.controller.destroy();
        }
    }

    private static void pause(Entry entry) {
        if (entry.resumed) {
            entry.controller.pause();
            entry.resumed = false;
        }
    }

    private static void background(Entry entry) {
        if (entry == null) {
            return;
        }
        pause(entry);
        if (!entry.stopped) {
            entry.controller.stop();
            entry.stopped = true;
        }
    }

    private void front(Entry entry) {
        if (entry.stopped) {
            entry.controller.restart();
            entry.stopped = false;
        }
        if (!entry.resumed) {
            entry.controller.resume();
            entry.resumed = true;
        }
    }

    private static boolean isPictureRequest(Intent intent) {
        String action = intent.getAction();
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            return true;
        }
        if (!Intent.ACTION_PICK.equals(action) && !Intent.ACTION_GET_CONTENT.equals(action)) {
            return false;
        }
        String type = intent.getType();
        String data = intent.getDataString();
        return (type == null && data == null) || (type != null && type.startsWith("image")) || (data != null && data.contains("images"));
    }

    /** Answers the pending picture request with a file: a content Uri of it, or the camera's output file. */
    void pick(String path) throws Exception {
        if (picture == null) {
            throw new IllegalStateException("no picture request is open");
        }
        File file = new File(path).getAbsoluteFile();
        if (!file.isFile()) {
            throw new FileNotFoundException(file.toString());
        }
        Intent result = new Intent();
        Uri output = MediaStore.ACTION_IMAGE_CAPTURE.equals(picture.intent.getAction())
                ? (Uri) picture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : null;
        // Only a file-scheme EXTRA_OUTPUT receives the picture here. Any other output Uri, such as
        // a content Uri, is left unwritten and the result carries a new media Uri instead, whereas
        // a camera app on Android writes to the Uri it was given.
        if (output != null && "file".equals(output.getScheme())) {
            File target = new File(output.getPath());
            target.getParentFile().mkdirs();
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            result.setData(output);
        } else {
            Uri uri = Uri.parse("content://media/external/images/media/" + (++pictures));
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new UncheckedIOException(e);
                }
            });
            result.setData(uri);
            // Without EXTRA_OUTPUT, the "data" extra here holds the whole decoded file and the
            // result also carries a content Uri. Android's camera contract returns only a small
            // bitmap in that extra.
            if (output == null && MediaStore.ACTION_IMAGE_CAPTURE.equals(picture.intent.getAction())) {
                result.putExtra("data", BitmapFactory.decodeFile(file.getPath()));
            }
        }
        answer(Activity.RESULT_OK, result);
    }

    /** Closes the picture chooser without a picture. */
    void cancelPicture() {
        answer(Activity.RESULT_CANCELED, null);
    }

    private void answer(int resultCode, Intent result) {
        PictureRequest request = picture;
        picture = null;
        if (request.caller == null || !entries.contains(request.caller)) {
            return;
        }
        if (request.requestCode >= 0) {
            shadowOf(request.caller.activity).callOnActivityResult(request.requestCode, resultCode, result);
        }
        if (entries.get(entries.size() - 1) == request.caller) {
            front(request.caller);
        }
    }
}
