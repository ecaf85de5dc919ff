/*
 * Exercises the per-post actions on the home list (like, unlike, comment, reply, collect, forward)
 * and checks both the rows' rendered text and what the test server stored. Each action finds its
 * row by text through row(), clicks a child view, then waits with waitAll so the request and the
 * row's refresh complete. post(id) reads the server's JSON, so assertions check what was kept
 * rather than what is shown. Some tests make the server refuse a request with server.on to check
 * the failure path. One test types '%' and '+' through every input path and reads the text back
 * from a reloaded list.
 */
package team.SJTU.Yanjiuseng.HomeTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircle;
import com.yuntongxun.kitsdk.ui.PersonalInfo.TopicContentActivity;

import server.Server;
import team.SJTU.Yanjiuseng.R;

public class PostActionsTest extends HomeTabTestBase {
    private ListView list;

    @Before
    public void openHome() throws Exception {
        signInAs("13800000001");
        startHome();
        list = list(R.id.ll_main_listView);
    }

    /**
     * This is a linear search on "id". It returns null when no post has that id, so a caller's
     * next getJSONArray then fails with a NullPointerException rather than an assertion.
     */
    private JSONObject post(int id) {
        JSONArray posts = server.data.getJSONArray("academics");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getInt("id") == id) {
                return posts.getJSONObject(i);
            }
        }
        return null;
    }

    private void click(String rowText, int id) throws Exception {
        // row() returns null when no row contains rowText, so a missing row also surfaces as a
        // NullPointerException.
        row(list, rowText).findViewById(id).performClick();
        waitAll();
    }

    @Test
    public void likesAndUnlikes() throws Exception {
        click("会议征稿通知", R.id.praiseImage);
        assertEquals("[\"13800000001\"]", post(5).getJSONArray("likes").toString());
        // "\n1\n" only matches when "1" is the whole text of a TextView that follows another text,
        // because texts() ends each text with a newline.
        assertTrue(texts(row(list, "会议征稿通知")).contains("\n1\n"));
        View heart = row(list, "Transformer").findViewById(R.id.praiseImage);
        // Clicking an already-liked heart opens a confirmation dialog. Its negative button must
        // leave the heart green, and its positive button must empty post 6's likes.
        heart.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(R.drawable.greenheart, shadowOf(((ImageView) heart).getDrawable()).getCreatedFromResId());
        heart.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitAll();
        assertEquals(0, post(6).getJSONArray("likes").length());
    }

    /** Likes 会议征稿通知 in posts, which the back end refuses: the heart stays empty. */
    private void likeIsRefused(ListView posts) throws Exception {
        ImageView heart = (ImageView) row(posts, "会议征稿通知").findViewById(R.id.praiseImage);
        heart.performClick();
        waitAll();
        // getCreatedFromResId names the resource the drawable was built from, so this checks which
        // icon is shown, not just that one is.
        assertEquals(R.drawable.friendactivity_comment_likeicon_pressed, shadowOf(heart.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aRefusedLikeShowsNoGreenHeart() throws Exception {
        // From here on, every likeOperation request is answered with "notLogin". The same refusal
        // is then checked on three lists: home, the circle opened from an uploader name, and the
        // kit's FriendCircle activity.
        server.on("likeOperation", true, request -> Server.reply("notLogin"));
        likeIsRefused(list);
        click("Transformer", R.id.uploaderName);
        // After the uploader name is clicked, the circle's list is looked up inside the fragment
        // that fl_home now holds. That list has the same id as the home list.
        likeIsRefused((ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fl_home).getView()
                .findViewById(R.id.ll_main_listView));
        // FriendCircle is built directly, with the owner's phone, login nickname, name and user id
        // as extras.
        FriendCircle kitCircle = Robolectric.buildActivity(FriendCircle.class, new Intent().putExtra("phoneNum", "13800000002")
                .putExtra("userLoginNickName", "lina").putExtra("name", "李娜").putExtra("userID", "13800000002")).setup().get();
        waitAll();
        likeIsRefused((ListView) kitCircle.findViewById(R.id.ll_main_listView));
    }

    @Test
    public void commentsAndRepliesOnAFriendsPost() throws Exception {
        click("Transformer", R.id.commentBtn);
        answerDialog("赞同");
        View comments = row(list, "Transformer").findViewById(R.id.lv_item_listView);
        ListView commentList = (ListView) comments;
        // Position 1 of the post's comment list is the comment replied to. The reply dialog is
        // opened by clicking that item's ll_reply.
        commentList.getAdapter().getView(1, null, commentList).findViewById(R.id.ll_reply).performClick();
        answerDialog("好的");
        JSONArray stored = post(6).getJSONArray("comments");
        // The post's two existing comments take indexes 0 and 1, so the new comment is at index 2
        // and the reply at index 3. The reply's commentTo holds the id of the user replied to.
        assertEquals("赞同", java.net.URLDecoder.decode(stored.getJSONObject(2).getString("content"), "UTF-8"));
        assertEquals("13800000002", stored.getJSONObject(3).getString("commentTo"));
        String shown = texts(row(list, "Transformer"));
        // texts() puts each TextView on its own line, so the reply shows as the target's name on
        // one line and "：好的" on the next.
        assertTrue(shown, shown.contains("：赞同") && shown.contains("李娜\n：好的"));
    }

    @Test
    public void commentIsOnlyForFriends() throws Exception {
        click("推荐一个关于基金申请的话题", R.id.commentBtn);
        assertEquals("只有好友关系才能相互评论", toast());
        // The post on this row belongs to a non-friend, so the comment button shows a toast and
        // opens no dialog, and nothing is stored.
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(0, post(2).getJSONArray("comments").length());
    }

    @Test
    public void collectsAndSharesALink() throws Exception {
        click("会议征稿通知", R.id.tv_collect);
        assertEquals("已收藏", toast());
        // Collecting stores the post's content as the first entry of the user's collections.
        assertEquals("全国机器学习会议征稿", server.user("13800000001").getJSONArray("collections").getJSONObject(0).getString("content"));
        click("会议征稿通知", R.id.tv_transfer);
        answerDialog("值得一投");
        assertEquals("已转发", toast());
        // Forwarding creates post 7, uploaded by the signed-in user. Its stored link lacks the
        // scheme that the original link had.
        JSONObject shared = post(7);
        assertEquals("13800000001", shared.getString("uploader"));
        assertEquals("www.example.org/cfp", shared.getJSONObject("link").getString("link"));
    }

    /** Comments on the row holding "Transformer" and replies to its second comment, as typed. */
    private void commentAndReply(ListView posts, int commentsId, String comment, String reply) throws Exception {
        row(posts, "Transformer").findViewById(R.id.commentBtn).performClick();
        answerDialog(comment);
        // commentsId varies because the kit's FriendCircle rows hold their comments under a
        // different list id than the app's rows.
        ListView comments = (ListView) row(posts, "Transformer").findViewById(commentsId);
        comments.getAdapter().getView(1, null, comments).findViewById(R.id.ll_reply).performClick();
        answerDialog(reply);
    }

    @Test
    public void textWithPercentAndPlusShowsAsTyped() throws Exception {
        // Every input path gets its own prefix plus "C++ 100%". In URL encoding '+' can become a
        // space and '%' starts an escape, so any mismatched encode/decode step would change the
        // text. The final loop checks all nine prefixes on the reloaded home list.
        commentAndReply(list, R.id.lv_item_listView, "评论C++ 100%", "回复C++ 100%");
        click("会议征稿通知", R.id.tv_transfer);
        answerDialog("转发C++ 100%");
        // This button replaces fl_home's content with the compose screen, whose fields are then
        // read from the fragment's view.
        activity.findViewById(R.id.ib_circlefriends_send).performClick();
        waitAll();
        View issue = activity.getSupportFragmentManager().findFragmentById(R.id.fl_home).getView();
        ((EditText) issue.findViewById(R.id.et_content)).setText("发布C++ 100%");
        issue.findViewById(R.id.sendBtn).performClick();
        waitAll();
        click("Transformer", R.id.uploaderName);
        ListView circle = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fl_home).getView()
                .findViewById(R.id.ll_main_listView);
        commentAndReply(circle, R.id.lv_item_listView, "圈评C++ 100%", "圈回C++ 100%");
        FriendCircle kitCircle = Robolectric.buildActivity(FriendCircle.class, new Intent().putExtra("phoneNum", "13800000002")
                .putExtra("userLoginNickName", "lina").putExtra("name", "李娜").putExtra("userID", "13800000002")).setup().get();
        waitAll();
        commentAndReply((ListView) kitCircle.findViewById(R.id.ll_main_listView), R.id.cmt_list_view, "好友评C++ 100%", "好友回C++ 100%");
        // The topic's title is changed directly in the server data. Sharing the topic then carries
        // that title onto the home list.
        server.data.getJSONArray("topics").getJSONObject(0).put("title", "话题C++ 100%");
        TopicContentActivity topic = Robolectric.buildActivity(TopicContentActivity.class, new Intent().putExtra("topicID", "1")).setup().get();
        waitAll();
        assertTrue(texts(topic.findViewById(R.id.topicsList_lv)).contains("话题C++ 100%"));
        topic.findViewById(R.id.shareBtn).performClick();
        waitAll();
        // A fresh main screen reloads the home list from the server, so it includes every post and
        // comment made above.
        startHome();
        String shown = texts(list(R.id.ll_main_listView));
        for (String typed : new String[] {"评论", "回复", "转发", "发布", "圈评", "圈回", "好友评", "好友回", "话题"}) {
            assertTrue(shown, shown.contains(typed + "C++ 100%"));
        }
    }
}
