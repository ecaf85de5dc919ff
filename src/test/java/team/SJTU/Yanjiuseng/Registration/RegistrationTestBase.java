package team.SJTU.Yanjiuseng.Registration;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import team.SJTU.Yanjiuseng.AppTestBase;
import team.SJTU.Yanjiuseng.R;

import static org.robolectric.Shadows.shadowOf;

/** What the registration tests share: the back end's printed SMS, list rows, toasts and results. */
public abstract class RegistrationTestBase extends AppTestBase {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void catchOutput() {
        out = System.out;
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void releaseOutput() {
        System.setOut(out);
    }

    /** Settles until the condition holds (a first request may not have reached the back end yet). */
    protected void settleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            settle();
        } while (!condition.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** The last code the back end sent to that phone by SMS. */
    protected String sms(String phone) {
        Matcher m = Pattern.compile("SMS to " + phone + ": (\\d{6})").matcher(printed.toString());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** Taps the row of a picker list that shows that text. */
    protected void tapRow(Activity activity, int listId, String text) {
        ListView list = (ListView) activity.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.item_tv)).getText().toString().equals(text)) {
                row.findViewById(R.id.item_ll).performClick();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    protected void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the last toast, plain or in the app's toast layout. */
    protected String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null) {
            return ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    protected Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Hands the result an activity finished with back to the one that asked for it. */
    protected void giveBack(Activity from, Activity to, Intent asked) {
        shadowOf(to).receiveResult(asked, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }
}
