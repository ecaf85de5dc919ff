package team.SJTU.Yanjiuseng.MessageTab;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import team.SJTU.Yanjiuseng.AppTestBase;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircle;
import team.SJTU.Yanjiuseng.R;

/** Signs in, opens the main screen's messages tab and reads what the tab's screens show. */
abstract class MessageTabTestBase extends AppTestBase {
    protected FragmentActivity activity;

    protected void openMessages(String phone) throws Exception {
        signIn(phone, "123456");
        // the start page leaves the image loader set up
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context()));
        activity = Robolectric.buildActivity(AcademicCircle.class).setup().get();
        activity.findViewById(R.id.tab_message).performClick();
        settle();
    }

    /** The view of the screen shown in a container. */
    protected View page(int container) {
        return activity.getSupportFragmentManager().findFragmentById(container).getView();
    }

    /** The text the rows of a list show in a view of theirs, joined by spaces. */
    protected static String rows(View page, int listId, int textId) {
        ListView list = (ListView) page.findViewById(listId);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(i == 0 ? "" : " ").append(text(list.getAdapter().getView(i, null, list), textId));
        }
        return text.toString();
    }

    protected static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The text of the last toast (the app's toasts carry their own view). */
    protected static String toast() {
        return text(ShadowToast.getLatestToast().getView(), R.id.toast_message);
    }
}
