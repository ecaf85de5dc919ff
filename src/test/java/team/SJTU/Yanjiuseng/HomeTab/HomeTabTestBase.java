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

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import team.SJTU.Yanjiuseng.AppTestBase;
import team.SJTU.Yanjiuseng.R;

/** Signs in as the login leaves it, opens the home tab, and reads and clicks list rows as a user. */
public abstract class HomeTabTestBase extends AppTestBase {
    protected FragmentActivity activity;

    protected void signInAs(String phone) throws Exception {
        // until the account module's verifyAccount is on main: a session made the same way
        server.on("verifyAccount", false, r -> {
            r.login(r.param("phone"));
            return new org.json.JSONObject().put("returnType", "success");
        });
        signIn(phone, "123456");
        write("userLoginID", phone);
        write("userLoginNickName", server.user(phone).getString("nickname"));
    }

    /** The home tab in a screen of its own, loaded. */
    protected FragmentActivity startHome() throws Exception {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new HomeFragment()).commit();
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
