/*
 * Tests opening other people's academic circles from the home feed and managing one's own circle.
 * openCircleOf taps the uploader name in the feed row holding the given text and returns the view
 * of the fragment that then fills fl_home, which is the circle of that row's author. The cases
 * cover a friend's posts and background picture, returning from a topic, deleting one's own post
 * through a confirm dialog, and a circle hidden through PersonalSetting's switch.
 */
package team.SJTU.Yanjiuseng.HomeTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircle;
import com.yuntongxun.kitsdk.ui.PersonalInfo.PersonalSetting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import team.SJTU.Yanjiuseng.R;

public class FriendAcademicCircleTest extends HomeTabTestBase {
    private View openCircleOf(String rowText) throws Exception {
        row(list(R.id.ll_main_listView), rowText).findViewById(R.id.uploaderName).performClick();
        waitAll();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_home).getView();
    }

    @Test
    public void listsAFriendsCircleFromAPost() throws Exception {
        signInAs("13800000001");
        // Stores a seeded picture as 13800000002's background, so the circle's header picture can
        // be checked.
        server.pictures.put("background/13800000002", server.pictures.get("seed/academic1.png"));
        startHome();
        View circle = openCircleOf("Transformer");
        // 李娜's circle holds only her posts: the signed-in user's post 论文初稿完成 must be absent, and
        // there must be no delete links, since the circle is not the user's own.
        String shown = texts(circle.findViewById(R.id.ll_main_listView));
        assertTrue(shown, shown.contains("李娜") && shown.contains("Transformer") && shown.contains("会议征稿通知"));
        assertFalse(shown.contains("论文初稿完成") || shown.contains("删除"));
        assertNotNull(((ImageView) circle.findViewById(R.id.backGroundPic)).getDrawable());
    }

    /** Back from a topic opened in a friend's circle shows the circle's post once. */
    @Test
    public void backFromATopicShowsTheCirclesPostOnce() throws Exception {
        signInAs("13800000001");
        startHome();
        View circle = openCircleOf("推荐一个关于基金申请的话题");
        // Tapping the post's link opens the topic; after popping the back stack, the circle is
        // looked up again in fl_home, since the fragment's view can change.
        row((ListView) circle.findViewById(R.id.ll_main_listView), "推荐一个").findViewById(R.id.link_tv).performClick();
        waitAll();
        activity.getSupportFragmentManager().popBackStackImmediate();
        waitAll();
        circle = activity.getSupportFragmentManager().findFragmentById(R.id.fl_home).getView();
        String shown = texts(circle.findViewById(R.id.ll_main_listView));
        // indexOf equal to lastIndexOf means the post's text occurs once and was not added again
        // on return.
        assertEquals(shown, shown.indexOf("推荐一个"), shown.lastIndexOf("推荐一个"));
    }

    @Test
    public void deletesAPostOnTheOwnCircle() throws Exception {
        signInAs("13800000001");
        startHome();
        // The user's own name in the header opens the user's own circle, which offers delete on
        // its posts.
        activity.findViewById(R.id.head_listName).performClick();
        waitAll();
        ListView circle = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fl_home).getView()
                .findViewById(R.id.ll_main_listView);
        row(circle, "论文初稿完成").findViewById(R.id.tv_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitAll();
        assertFalse(server.data.getJSONArray("academics").toString().contains("论文初稿完成"));
        assertFalse(texts(circle).contains("论文初稿完成"));
    }

    @Test
    public void aCircleHiddenBySetAuthorityIsRefused() throws Exception {
        // 13800000002 opens the settings about 13800000001 and turns on the open2 switch, after
        // which the server lists 13800000001 under key 1 of 13800000002's authority.
        signInAs("13800000002");
        PersonalSetting setting = Robolectric.buildActivity(PersonalSetting.class,
                new Intent().putExtra("id", "13800000001")).setup().get();
        waitAll();
        ((Switch) setting.findViewById(R.id.open2)).setChecked(true);
        waitAll();
        assertEquals("[\"13800000001\"]", server.user("13800000002").getJSONObject("authority").getJSONArray("1").toString());
        // Back as 13800000001, 李娜's posts must be missing from the feed, and opening her circle
        // directly must show the refusal toast.
        signInAs("13800000001");
        startHome();
        assertFalse(texts(list(R.id.ll_main_listView)).contains("李娜"));
        Robolectric.buildActivity(FriendCircle.class, new Intent().putExtra("phoneNum", "13800000002")
                .putExtra("userLoginNickName", "lina").putExtra("name", "李娜").putExtra("userID", "13800000002")).setup();
        waitAll();
        assertEquals("你没有权限查看他的学术圈", toast());
    }
}
