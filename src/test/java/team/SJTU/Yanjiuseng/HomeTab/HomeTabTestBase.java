package team.SJTU.Yanjiuseng.HomeTab;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

import team.SJTU.Yanjiuseng.AppTestBase;
import team.SJTU.Yanjiuseng.R;

/** Signs in as the login leaves it, opens the home tab, and reads and clicks list rows as a user. */
public abstract class HomeTabTestBase extends AppTestBase {
    protected FragmentActivity activity;

    protected void signInAs(String phone) throws Exception {
        signIn(phone, "123456");
        write("userLoginID", phone);
        write("userLoginNickName", server.user(phone).getString("nickname"));
    }

    /** The main screen on its home tab, loaded. */
    protected FragmentActivity startHome() throws Exception {
        activity = Robolectric.buildActivity(AcademicCircle.class).setup().get();
        waitAll();
        return activity;
    }

    /** settle() until the screen's request threads have reached the back end and finished. */
    protected void waitAll() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            settle();
            Thread.sleep(150);
        }
        settle();
    }

    protected ListView list(int id) {
        return (ListView) activity.findViewById(id);
    }

    /** The row of the list's own adapter (headers aside) whose texts contain text, built as shown. */
    protected View row(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** All visible texts under view, one a line. */
    protected static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListView list = (ListView) view;
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                all.append(texts(list.getAdapter().getView(i, null, list)));
            }
            return all.toString();
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    /** The text of the last toast (the app's toasts show it in their own view). */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /** Picks a picture in the open picture menu: the album's answer is a PNG from the seed. */
    protected void pickPicture() throws Exception {
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        menu.getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
        File png = new File(context().getCacheDir(), "picked.png");
        Files.write(png.toPath(), server.pictures.get("seed/academic2.png"));
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        shadowOf(activity).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitAll();
    }

    /** Types text into the open dialog's comment box and presses its OK button. */
    protected void answerDialog(String text) throws InterruptedException {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.comment_et)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitAll();
    }
}
