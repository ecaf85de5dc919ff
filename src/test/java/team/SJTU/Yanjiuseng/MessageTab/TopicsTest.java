/*
 * Exercises the topics part of the messages tab: posting a topic into a kind's list, searching
 * topics by words, opening listed and found topics, and going back from them. Each test signs in
 * through openMessages and reaches a page by clicking views. It then reads the result from list
 * rows through rows and text, or from the back end's stored data in server.data. Kind pages sit in
 * the layout_message container, while the issue and search pages sit in layout_specific_topic.
 * search and openFirstResult are steps shared by several tests.
 */
package team.SJTU.Yanjiuseng.MessageTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import team.SJTU.Yanjiuseng.R;

public class TopicsTest extends MessageTabTestBase {

    /** Opens the topics of a kind (topic_cata_ll1: 基金交流, none in the seed; ll2: 实验方法, one) from the messages tab. */
    private View topicsOfKind(int kind) throws Exception {
        openMessages("13800000001");
        activity.findViewById(R.id.topic_tab).performClick();
        ListView topics = (ListView) activity.findViewById(R.id.topic_lv);
        // The kind entries sit in row 0 of the topics list, built with a null convert view, so the
        // id passed in picks which kind opens.
        topics.getAdapter().getView(0, null, topics).findViewById(kind).performClick();
        settle();
        return page(R.id.layout_message);
    }

    /** a posted topic heads its kind's list (shown, though the kind was empty), is found by words in it and opens, its title as typed ('+', '%'). */
    @Test
    public void postedTopicIsListedAndFound() throws Exception {
        View kind = topicsOfKind(R.id.topic_cata_ll1);
        // The kind starts with no topics, so its page shows the no-topics title instead of a list.
        assertEquals("暂无基金交流相关话题", text(kind, R.id.alertTitle));

        kind.findViewById(R.id.issueBtn).performClick();
        settle();
        View issue = page(R.id.layout_specific_topic);
        ((EditText) issue.findViewById(R.id.et_title)).setText("C++ 里的 %20 是什么");
        ((EditText) issue.findViewById(R.id.et_content)).setText("网址编码中的空格");
        issue.findViewById(R.id.sendBtn).performClick();
        settle();
        assertEquals("发送成功", toast());
        // The title comes back exactly as typed, '+' and '%20' included, so it makes the round
        // trip to the back end and back unchanged.
        assertEquals("C++ 里的 %20 是什么", rows(kind, R.id.topicsList_lv, R.id.topic_content_tv));
        assertTrue(kind.findViewById(R.id.topicsList_lv).isShown() && !kind.findViewById(R.id.alertTitle).isShown());
        // Index 5 is read as the topic just posted; its stored type is 1 for the kind opened
        // through topic_cata_ll1.
        JSONObject posted = server.data.getJSONArray("topics").getJSONObject(5);
        assertEquals("1 13800000001", posted.get("type") + " " + posted.get("uploader"));

        // C++ comes from the title and 空格 from the content, and the posted topic is still the only
        // result.
        View search = search("C++ 空格");
        assertEquals("C++ 里的 %20 是什么", rows(search, R.id.searching_result_list, R.id.topic_content_tv));
        openFirstResult(search);
        // Opening a result puts the topic in the message container, whose list starts with the
        // topic's title.
        assertTrue(rows(page(R.id.layout_message), R.id.topicsList_lv, R.id.topic_title_tv).startsWith("C++ 里的 %20 是什么"));
    }

    /** A search that finds nothing says so. */
    @Test
    public void emptySearchSaysNothingFound() throws Exception {
        topicsOfKind(R.id.topic_cata_ll2);
        View search = search("量子");
        // With no match, the search page shows the empty-result title and image, and a toast
        // repeats the searched words.
        assertEquals("未搜索到\"量子\"相关话题", text(search, R.id.alertTitle));
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_result_img).getVisibility());
        assertEquals("没有关于\"量子\"的话题", toast());
    }

    /** A topic posted with 分享到学术圈 and 匿名发布 ticked is kept anonymous and shared, and the circle gets its link post. */
    @Test
    public void topicPostedSharedAndAnonymous() throws Exception {
        topicsOfKind(R.id.topic_cata_ll2).findViewById(R.id.issueBtn).performClick();
        settle();
        View issue = page(R.id.layout_specific_topic);
        ((EditText) issue.findViewById(R.id.et_title)).setText("匿名分享的话题");
        ((EditText) issue.findViewById(R.id.et_content)).setText("内容");
        // Clicking the two check boxes ticks them; the stored topic then carries 1 for both
        // anonymous and share.
        issue.findViewById(R.id.share_cb).performClick();
        issue.findViewById(R.id.anonymous_cb).performClick();
        issue.findViewById(R.id.sendBtn).performClick();
        settle();
        JSONObject posted = server.data.getJSONArray("topics").getJSONObject(5);
        assertEquals("1 1", posted.get("anonymous") + " " + posted.get("share"));
        JSONArray circle = server.data.getJSONArray("academics");
        // The last academic-circle post is the link post made by sharing; it carries the topic's
        // title and '#6', while the topic sits at index 5 of the stored array.
        JSONObject link = circle.getJSONObject(circle.length() - 1).getJSONObject("link");
        assertEquals("匿名分享的话题 #6", link.get("content") + " " + link.get("link"));
    }

    /** Back from a topic found by search shows the results again, and one more Back the kind's page. */
    @Test
    public void backFromAFoundTopicShowsTheResults() throws Exception {
        topicsOfKind(R.id.topic_cata_ll2);
        View search = search("电镜");
        openFirstResult(search);
        assertTrue(rows(page(R.id.layout_message), R.id.topicsList_lv, R.id.topic_title_tv).startsWith("透射电镜制样的小技巧"));
        // The topic page's own back button returns to the search page, which keeps its results;
        // the activity's Back then closes the search and shows the kind's list again.
        page(R.id.layout_message).findViewById(R.id.backbtn).performClick();
        settle();
        assertTrue(search.isShown());
        assertEquals("透射电镜制样的小技巧", rows(search, R.id.searching_result_list, R.id.topic_content_tv));
        activity.onBackPressed();
        settle();
        assertTrue(!search.isShown() && page(R.id.layout_message).findViewById(R.id.topicsList_lv).isShown());
    }

    /** A row of the topics tab opens its topic; its time reads as on the kinds' pages. */
    @Test
    public void topicsTabRowOpensItsTopic() throws Exception {
        // Three days plus one minute before now: 3 * 24 * 3600 * 1000L is 259,200,000 ms, and the
        // extra 60,000 ms keeps the age past the three-day mark but far from four.
        long threeDaysAgo = System.currentTimeMillis() - 3 * 24 * 3600 * 1000L - 60000;
        // The topic at index 4 is the one the tab's first row shows; its time is written in the
        // yyyy-MM-dd HH:mm:ss form used by the stored data.
        server.data.getJSONArray("topics").getJSONObject(4).put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(threeDaysAgo)));
        openMessages("13800000001");
        activity.findViewById(R.id.topic_tab).performClick();
        ListView topics = (ListView) activity.findViewById(R.id.topic_lv);
        View row = topics.getAdapter().getView(0, null, topics);
        assertEquals("3天前", text(row, R.id.topic_time));
        topics.performItemClick(row, 0, 0);
        settle();
        assertTrue(rows(page(R.id.layout_message), R.id.topicsList_lv, R.id.topic_title_tv).startsWith("科研和生活怎么平衡"));
    }

    private void openFirstResult(View search) throws Exception {
        ListView results = (ListView) search.findViewById(R.id.searching_result_list);
        // The row view is built and passed in, so the click reaches the list's listener with a
        // real view at position 0 and id 0.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        settle();
    }

    private View search(String words) throws Exception {
        // searchBtn on the current kind page opens the search page in layout_specific_topic; that
        // page has its own searchBtn, which sends the typed words.
        page(R.id.layout_message).findViewById(R.id.searchBtn).performClick();
        settle();
        View search = page(R.id.layout_specific_topic);
        ((EditText) search.findViewById(R.id.et_searching_name_phone)).setText(words);
        search.findViewById(R.id.searchBtn).performClick();
        settle();
        return search;
    }
}
