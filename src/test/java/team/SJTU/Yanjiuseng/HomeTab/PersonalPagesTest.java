/*
 * Drives another user's personal page and the screens it opens, as the signed-in user. Each next
 * screen is built directly from the intent the previous screen started (see follow), and waitAll
 * lets background requests to the test server finish before assertions read the views or the
 * server's stored JSON. The first test checks that following needs a valid cookie and that a sent
 * chat message lands in the conversation store. The second checks the research and circle screens,
 * link rows in the circle, and commenting on a topic reached from there.
 */
package team.SJTU.Yanjiuseng.HomeTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.yuntongxun.kitsdk.Conversations;
import com.yuntongxun.kitsdk.ECDeviceKit;
import com.yuntongxun.kitsdk.listener.OnInitSDKListener;
import com.yuntongxun.kitsdk.ui.ECChattingActivity;
import com.yuntongxun.kitsdk.ui.PersonalInfo.PersonalInfoActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URLDecoder;

import team.SJTU.Yanjiuseng.R;

public class PersonalPagesTest extends HomeTabTestBase {
    @Before
    public void signedIn() throws Exception {
        signInAs("13800000001");
        // The kit is initialised with the signed-in account before any screen opens. The listener
        // does nothing, so neither a successful nor a failed init is checked here.
        ECDeviceKit.init("13800000001", "张伟", context(), new OnInitSDKListener() {
            public void onInitialized() {
            }

            public void onError(Exception e) {
            }
        });
        startHome();
    }

    /**
     * The phone number goes in as the "phoneNum" extra, and waitAll lets the page's loads finish,
     * so the returned page already shows the fetched profile.
     */
    private Activity person(String phone) throws Exception {
        Activity page = Robolectric.buildActivity(PersonalInfoActivity.class, new Intent().putExtra("phoneNum", phone)).setup().get();
        waitAll();
        return page;
    }

    /** Starts the screen the page asked for, as the phone would. */
    private Activity follow(Activity from, int id) throws Exception {
        from.findViewById(id).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // A click may start the next screen through the application rather than through the
        // activity; the application's shadow records that intent instead.
        if (next == null) {
            next = shadowOf(from.getApplication()).getNextStartedActivity();
        }
        // The recorded intent is turned into a real activity of its component class and passed to
        // it, so its extras reach the new screen. If the click started nothing, next is null here
        // and the test fails with a NullPointerException.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        waitAll();
        return screen;
    }

    @Test
    public void followsAPersonAndStartsAChat() throws Exception {
        Activity page = person("13800000004");
        String shown = texts(page.getWindow().getDecorView());
        // texts() ends every TextView's text with a newline, so "材料\n人工智能" checks that those two
        // texts appear in adjacent TextViews, in that order.
        assertTrue(shown, shown.contains("赵强") && shown.contains("讲师") && shown.contains("材料\n人工智能"));
        assertNotNull(((ImageView) page.findViewById(R.id.faceBtn)).getDrawable());
        Button focus = (Button) page.findViewById(R.id.focusBtn);
        assertEquals("关注", focus.getText());
        // The cookie is saved and then blanked, so the first follow request goes out without a
        // session and the button must keep its unfollowed label. Once the cookie is restored, the
        // second click succeeds.
        String cookie = context().getSharedPreferences("cookieStore", 0).getString("cookie", "");
        context().getSharedPreferences("cookieStore", 0).edit().putString("cookie", "").commit();
        focus.performClick();
        waitAll();
        assertEquals("关注", focus.getText());
        context().getSharedPreferences("cookieStore", 0).edit().putString("cookie", cookie).commit();
        focus.performClick();
        waitAll();
        assertEquals("取消关注", focus.getText());
        // The follow is checked on the server's side as well, in the signed-in user's stored
        // follows.
        assertTrue(server.user("13800000001").getJSONArray("follows").toString().contains("13800000004"));
        Activity chat = follow(page, R.id.chattingBtn);
        assertTrue(chat instanceof ECChattingActivity);
        ((EditText) chat.findViewById(R.id.chat_input)).setText("你好，想请教纳米材料");
        chat.findViewById(R.id.chat_send).performClick();
        shown = texts(chat.getWindow().getDecorView());
        assertTrue(shown, shown.contains("赵强") && shown.contains("我: 你好，想请教纳米材料"));
        // Only one message is expected in this peer's conversation after a single send.
        assertEquals(1, Conversations.get("13800000004", null).messages.size());
    }

    @Test
    public void opensResearchDirectionsAndTheCircleWithItsTopic() throws Exception {
        // Reassigns the fifth seeded academic post to the page's user and gives it a link, so that
        // the circle opened below lists it with a link row whose click target is checked
        // afterwards.
        server.data.getJSONArray("academics").getJSONObject(4).put("uploader", "13800000003").getJSONObject("link").put("link", "https://www.example.org/cfp");
        Activity page = person("13800000003");
        Activity research = follow(page, R.id.research_rl1);
        assertTrue(texts(research.getWindow().getDecorView()).contains("纳米材料"));
        Activity circle = follow(page, R.id.circle_rl);
        ListView posts = (ListView) circle.findViewById(R.id.ll_main_listView);
        assertTrue(texts(posts).contains("推荐一个关于基金申请的话题"));
        // On a plain link row, clicking link_tv starts an intent whose data string is the stored
        // link.
        row(posts, "会议征稿通知").findViewById(R.id.link_tv).performClick();
        assertEquals("https://www.example.org/cfp", shadowOf(circle).getNextStartedActivity().getDataString());
        // On the shared-topic row, the click instead starts a screen that must be built from the
        // intent's component.
        row(posts, "推荐一个关于基金申请的话题").findViewById(R.id.link_tv).performClick();
        Intent next = shadowOf(circle).getNextStartedActivity();
        Activity topic = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        waitAll();
        assertTrue(texts(topic.findViewById(R.id.topicsList_lv)).contains("写得很实用，谢谢分享"));
        topic.findViewById(R.id.commentBtn).performClick();
        answerDialog("同问");
        // The new comment is expected as the fourth entry of the first topic's comments. It is
        // stored URL-encoded, hence the decode.
        String last = server.data.getJSONArray("topics").getJSONObject(0).getJSONArray("comments").getJSONObject(3).getString("content");
        assertEquals("同问", URLDecoder.decode(last, "UTF-8"));
    }
}
