/*
 * Opens the first seeded topic from the home list's shared-topic row and drives its detail screen:
 * comments, comment likes, collect, share, paging of floors, and a refused load. openSharedTopic
 * fills topic and floors, so every test calls it first. Tests that change server data or replies
 * do so before that call, so the first load already sees the change. comments() reads the topic's
 * stored comments, so assertions check what the server kept.
 */
package team.SJTU.Yanjiuseng.HomeTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.yuntongxun.kitsdk.ui.PersonalInfo.PersonalInfoActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.URLDecoder;

import server.Server;
import team.SJTU.Yanjiuseng.R;

public class TopicContentTest extends HomeTabTestBase {
    private View topic;
    private ListView floors;

    private void openSharedTopic() throws Exception {
        signInAs("13800000001");
        startHome();
        // Here link_tv swaps the topic screen into fl_home. No activity is started, so the topic's
        // views are read from the fragment.
        row(list(R.id.ll_main_listView), "推荐一个关于基金申请的话题").findViewById(R.id.link_tv).performClick();
        waitAll();
        topic = activity.getSupportFragmentManager().findFragmentById(R.id.fl_home).getView();
        floors = (ListView) topic.findViewById(R.id.topicsList_lv);
    }

    private JSONArray comments() {
        return server.data.getJSONArray("topics").getJSONObject(0).getJSONArray("comments");
    }

    private void tap(int id) throws Exception {
        topic.findViewById(id).performClick();
        waitAll();
    }

    @Test
    public void showsCommentsOnLikesCollectsAndSharesATopic() throws Exception {
        openSharedTopic();
        String shown = texts(floors);
        assertTrue(shown, shown.contains("国家自然科学基金申请经验交流") && shown.contains("写得很实用，谢谢分享") && shown.contains("回复3楼"));
        tap(R.id.commentBtn);
        answerDialog("受益匪浅");
        assertEquals("受益匪浅", URLDecoder.decode(comments().getJSONObject(3).getString("content"), "UTF-8"));
        // The new comment is the fourth one stored, and it shows as floor 5 in the list.
        assertTrue(texts(floors).contains("5楼"));
        row(floors, "写得很实用").findViewById(R.id.praiseImage).performClick();
        waitAll();
        assertTrue(comments().getJSONObject(0).getJSONArray("likes").toString().contains("13800000001"));
        tap(R.id.collectBtn);
        assertEquals("收藏成功", toast());
        // A second collect tap gets a different toast from the first.
        tap(R.id.collectBtn);
        assertEquals("该话题已收藏", toast());
        tap(R.id.shareBtn);
        assertEquals("分享到学术圈成功", toast());
        JSONArray posts = server.data.getJSONArray("academics");
        // The shared post is the last academic post, and its link is "#" followed by the topic id,
        // here 1.
        assertEquals("#1", posts.getJSONObject(posts.length() - 1).getJSONObject("link").getString("link"));
    }

    @Test
    public void loadsMoreFloorsAndOpensACommentersPage() throws Exception {
        // Copies comment 0 ten times, with ids 200–209, layerId 5–14 and content "楼层5"–"楼层14". The
        // topic gets more floors than one page shows, so "楼层12" is absent until the next page
        // loads.
        for (int i = 0; i < 10; i++) {
            comments().put(new JSONObject(comments().getJSONObject(0).toString()).put("id", 200 + i)
                    .put("layerId", 5 + i).put("content", "楼层" + (5 + i)));
        }
        openSharedTopic();
        assertTrue(!texts(floors).contains("楼层12"));
        // The adapter's last view is the list footer. Clicking its content loads the next page of
        // floors.
        View last = floors.getAdapter().getView(floors.getAdapter().getCount() - 1, null, floors);
        last.findViewById(R.id.xlistview_footer_content).performClick();
        waitAll();
        assertTrue(texts(floors).contains("楼层14"));
        // A commenter's face starts PersonalInfoActivity with that commenter's phone number as
        // "phoneNum".
        row(floors, "写得很实用").findViewById(R.id.faceBtn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonalInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("13800000002", next.getStringExtra("phoneNum"));
    }

    /** 收藏 on a topic whose load was refused does nothing. */
    @Test
    public void collectOnATopicThatFailedToLoadDoesNothing() throws Exception {
        // The topic load is refused before the screen opens, so collect runs with no loaded topic
        // and only the login toast appears.
        server.on("getTopicById", true, request -> Server.reply("notLogin"));
        openSharedTopic();
        tap(R.id.collectBtn);
        assertEquals("请登录学术圈", toast());
    }
}
