/* Part of the phone stand-in (a device; see README): runs the app under Robolectric, driven from standard input. */
package phone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the phone's display: what the user sees of the windows on it (the top activity, its
 * open dialogs and popup windows, the last toast) as text, the view a user means by an id name or a
 * text, and a picture of the screen.
 */
class Screen {
    private int toastsSeen;
    /** While dumping: the views lie under a window that takes every touch, or in an off-screen row of a list a finger can't reach. */
    private boolean blocked;

    /** The shown windows of the activity on top, bottom first: its own window, then its dialogs and popups. */
    static List<View> windows(Activity top) {
        List<View> result = new ArrayList<>();
        if (top == null) {
            return result;
        }
        result.add(top.getWindow().getDecorView());
        try {
            WindowManagerGlobal global = WindowManagerGlobal.getInstance();
            List<View> views = new ArrayList<>((List<View>) field(global, "mViews"));
            List<WindowManager.LayoutParams> params = new ArrayList<>((List<WindowManager.LayoutParams>) field(global, "mParams"));
            for (int i = 0; i < views.size() && i < params.size(); i++) {
                View root = views.get(i);
                if (params.get(i).type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION
                        || root.getVisibility() != View.VISIBLE) {
                    continue;
                }
                Activity owner = owner(root.getContext());
                if (owner == null || owner == top) {
                    result.add(root);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static Activity owner(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The dialog the user sees on top, if any. */
    static Dialog dialog(Activity top) {
        List<View> windows = windows(top);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && d.getWindow() != null && windows.contains(d.getWindow().getDecorView())) {
                return d;
            }
        }
        return null;
    }

    /** The screen as text. */
    String text(Activity top, String title) {
        StringBuilder out = new StringBuilder(title).append('\n');
        List<View> windows = windows(top);
        for (int i = 0; i < windows.size(); i++) {
            View root = windows.get(i);
            if (i > 0) {
                out.append(kind(root)).append('\n');
            }
            blocked = !open(windows, i);
            dump(root, 1, out);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            String text = ShadowToast.getTextOfLatestToast();
            if (text == null && toast.getView() != null) {
                StringBuilder texts = new StringBuilder();
                collectText(toast.getView(), texts);
                text = texts.toString().trim();
            }
            int count = ShadowToast.shownToastCount();
            out.append("toast: ").append(oneLine(text)).append(count > toastsSeen ? "" : "  (earlier)").append('\n');
            toastsSeen = count;
        }
        return out.toString();
    }

    private static String kind(View root) {
        Dialog dialog = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getWindow() != null && d.getWindow().getDecorView() == root) {
                dialog = d;
            }
        }
        if (dialog != null) {
            return "dialog: " + dialog.getClass().getSimpleName();
        }
        return "popup: " + root.getClass().getSimpleName();
    }

    private static void collectText(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(' ');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), out);
            }
        }
    }

    private void dump(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = describe(view);
        if (line != null) {
            indent(out, depth).append(line).append('\n');
            depth++;
        }
        if (view instanceof AdapterView && !(view instanceof Spinner)) {
            rows((AdapterView<?>) view, depth, out);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), depth, out);
            }
        }
    }

    /** A list's rows: those on the screen, then (as a user would see them by scrolling) those off it. */
    private void rows(AdapterView<?> list, int depth, StringBuilder out) {
        int first = list.getFirstVisiblePosition();
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        for (int position = 0; position < count && position < first + list.getChildCount() + 30; position++) {
            View row = position - first >= 0 && position - first < list.getChildCount() ? list.getChildAt(position - first) : null;
            indent(out, depth).append("row ").append(position).append(row == null ? " (off the screen):\n" : ":\n");
            boolean was = blocked;
            blocked = was || (row == null && !reachable(list));
            dump(row != null ? row : list.getAdapter().getView(position, null, list), depth + 1, out);
            blocked = was;
        }
    }

    private static StringBuilder indent(StringBuilder out, int depth) {
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        return out;
    }

    /** One line for a view a user would notice, or null for plain containers. */
    private String describe(View view) {
        String id = idName(view);
        boolean own = id != null && !isFramework(view);
        StringBuilder line = new StringBuilder(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName());
        boolean worth = own || view.hasOnClickListeners() || view instanceof AdapterView;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            if (text != null && text.length() > 0) {
                line.append(" \"").append(oneLine(text.toString())).append('"');
                worth = true;
            } else if (view instanceof EditText) {
                CharSequence hint = textView.getHint();
                line.append(" \"\"").append(hint == null ? "" : " hint=\"" + oneLine(hint.toString()) + "\"");
                worth = true;
            }
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            line.append(' ').append(picture(view, ((ImageView) view).getDrawable()));
        }
        if (view instanceof ImageView && view.getBackground() != null && picture(view, view.getBackground()).startsWith("@")) {
            line.append(" background ").append(picture(view, view.getBackground()));
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            line.append(" (").append(((AdapterView<?>) view).getAdapter().getCount()).append(" items)");
        }
        if (view instanceof Checkable) {
            line.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
        }
        if (view.hasOnClickListeners() && view.isClickable() && view.isEnabled() && !blocked && reachable(view)) {
            line.append(" [tap]");
        }
        if (view.isSelected()) {
            line.append(" [selected]");
        }
        if (!view.isEnabled()) {
            line.append(" [disabled]");
        }
        return worth ? line.toString() : null;
    }

    /** The drawable's resource name, or the size of a picture that came from elsewhere (a download, a file). */
    private static String picture(View view, Drawable drawable) {
        int res = Shadows.shadowOf(drawable).getCreatedFromResId();
        if (res != 0) {
            try {
                return "@" + view.getResources().getResourceEntryName(res);
            } catch (Resources.NotFoundException e) {
                // fall through to the size
            }
        }
        return "(picture " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight() + ")";
    }

    static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static boolean isFramework(View view) {
        try {
            return "android".equals(view.getResources().getResourcePackageName(view.getId()));
        } catch (Resources.NotFoundException e) {
            return true;
        }
    }

    private static String oneLine(String text) {
        return text == null ? "" : text.replace("\n", "\\n");
    }

    /**
     * Whether a touch can reach window i of the shown windows: no later one is a dialog or a focusable popup, which
     * take every touch.
     */
    private static boolean open(List<View> windows, int i) {
        for (View later : windows.subList(i + 1, windows.size())) {
            ViewGroup.LayoutParams params = later.getLayoutParams();
            if (params instanceof WindowManager.LayoutParams && (((WindowManager.LayoutParams) params).flags
                    & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a finger on the middle of the view (or on the nearest point of it in sight, where its parents cut it off)
     * gets to it: some of it lies on the screen, or a parent that scrolls (a ScrollView, a list) brings it there, not
     * cut off by a parent that doesn't scroll; and no view drawn after it in its window (a screen stacked over it) takes
     * the touch there.
     */
    private static boolean reachable(View view) {
        float x = (view.getLeft() + view.getRight()) / 2f;
        float y = (view.getTop() + view.getBottom()) / 2f;
        for (View at = view; at.getParent() instanceof ViewGroup; at = (View) at.getParent()) {
            ViewGroup parent = (ViewGroup) at.getParent();
            x = Math.max(parent.getScrollX(), Math.min(x, parent.getScrollX() + parent.getWidth() - 1));
            y = Math.max(parent.getScrollY(), Math.min(y, parent.getScrollY() + parent.getHeight() - 1));
            // Cut off by a parent that doesn't scroll that way, it is out of reach; a row a list has yet to lay out is
            // brought on the screen by that list.
            boolean across = parent instanceof HorizontalScrollView || !parent.isLaidOut();
            boolean down = parent instanceof ScrollView || parent instanceof AbsListView || !parent.isLaidOut();
            if (!across && (x < at.getLeft() || x >= at.getRight()) || !down && (y < at.getTop() || y >= at.getBottom())) {
                return false;
            }
            if (over(at, x, y) != null) {
                return false;
            }
            x += parent.getLeft() - parent.getScrollX();
            y += parent.getTop() - parent.getScrollY();
        }
        return true;
    }

    /** Whether the view or a child of it takes a touch at (x, y), in its parent's coordinates, as Android hands touches down. */
    private static boolean takes(View view, float x, float y) {
        if (view.getVisibility() != View.VISIBLE || x < view.getLeft() || x >= view.getRight() || y < view.getTop() || y >= view.getBottom()) {
            return false;
        }
        if (view.isClickable() || view.isLongClickable() || view instanceof AbsListView || view instanceof ScrollView) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (takes(group.getChildAt(i), x - view.getLeft() + view.getScrollX(), y - view.getTop() + view.getScrollY())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The visible view a finger can reach with that id name, else with that text (or hint), top window and topmost view first. */
    static View find(Activity top, String query) {
        List<View> windows = windows(top);
        for (int pass = 0; pass < 3; pass++) {
            for (int i = windows.size() - 1; i >= 0 && open(windows, i); i--) {
                View found = find(windows.get(i), query, pass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls a list to the row off the screen that shows that id name or text, as a user would before tapping it. */
    static boolean scrollTo(Activity top, String query) {
        List<View> windows = windows(top);
        for (int i = 0; i < windows.size(); i++) {
            for (AdapterView<?> list : lists(windows.get(i), new ArrayList<>())) {
                if (!open(windows, i) || !reachable(list)) {
                    continue;
                }
                int first = list.getFirstVisiblePosition();
                for (int position = 0; list.getAdapter() != null && position < list.getAdapter().getCount(); position++) {
                    if (position >= first && position < first + list.getChildCount()) {
                        continue;
                    }
                    View row = list.getAdapter().getView(position, null, list);
                    for (int pass = 0; pass < 3; pass++) {
                        if (find(row, query, pass) != null) {
                            list.setSelection(position);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static List<AdapterView<?>> lists(View view, List<AdapterView<?>> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof AdapterView && !(view instanceof Spinner)) {
            found.add((AdapterView<?>) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static View find(View view, String query, int pass) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (matches(view, query, pass)) {
            View target = reachable(view) ? view : cover(view);
            if (target != null && reachable(target)) {
                return target;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean rows = view instanceof AdapterView;
            // The child drawn last lies on top (a screen stacked over another in the same container); list rows keep their order.
            for (int n = 0; n < group.getChildCount(); n++) {
                View found = find(group.getChildAt(rows ? n : group.getChildCount() - 1 - n), query, pass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A clickable sibling laid over the view that a finger on its middle gets to (a button over its own word), else null. */
    private static View cover(View view) {
        View over = view.getParent() instanceof ViewGroup
                ? over(view, (view.getLeft() + view.getRight()) / 2f, (view.getTop() + view.getBottom()) / 2f) : null;
        return over != null && over.isClickable() ? over : null;
    }

    /** The first view drawn after this one in its parent that takes a touch at (x, y), in the parent's coordinates, else null. */
    private static View over(View view, float x, float y) {
        ViewGroup parent = (ViewGroup) view.getParent();
        for (int i = parent.indexOfChild(view) + 1; i < parent.getChildCount(); i++) {
            if (takes(parent.getChildAt(i), x, y)) {
                return parent.getChildAt(i);
            }
        }
        return null;
    }

    /** Pass 0: id name; pass 1: whole text or hint; pass 2: text containing the query. */
    private static boolean matches(View view, String query, int pass) {
        if (pass == 0) {
            return query.equals(idName(view));
        }
        if (!(view instanceof TextView)) {
            return false;
        }
        String text = String.valueOf(((TextView) view).getText()).trim();
        CharSequence hint = ((TextView) view).getHint();
        if (pass == 1) {
            return text.equals(query) || (text.isEmpty() && hint != null && hint.toString().trim().equals(query));
        }
        return text.contains(query);
    }

    /** Draws the top activity's window and its dialogs and popups into a PNG file. */
    static void shot(Activity top, String file) throws Exception {
        List<View> windows = windows(top);
        View decor = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // Drawable animations a device's render thread plays (a check box's tick) are drawn at their end.
        decor.jumpDrawablesToCurrentState();
        decor.draw(canvas);
        for (View root : windows.subList(1, windows.size())) {
            ViewGroup.LayoutParams params = root.getLayoutParams();
            if (params instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) params).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (255 * ((WindowManager.LayoutParams) params).dimAmount), 0, 0, 0));
            }
            Rect frame = new Rect();
            if (params instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams window = (WindowManager.LayoutParams) params;
                Gravity.apply(window.gravity == 0 ? Gravity.TOP | Gravity.START : window.gravity, root.getWidth(), root.getHeight(),
                        new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), window.x, window.y, frame);
            }
            canvas.save();
            canvas.translate(frame.left, frame.top);
            root.jumpDrawablesToCurrentState();
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
