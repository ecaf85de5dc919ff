package team.SJTU.Yanjiuseng.HomeTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;


import team.SJTU.Yanjiuseng.R;

public class HomeFragmentTest extends HomeTabTestBase {
    @Test
    public void listsTheCircleWithTheBackground() throws Exception {
        signInAs("13800000001");
        server.pictures.put("background/13800000001", server.pictures.get("seed/academic1.png"));
        startHome();
        String shown = texts(list(R.id.ll_main_listView));
        assertTrue(shown, shown.indexOf("今天组会讨论了Transformer的新进展") < shown.indexOf("论文初稿完成"));
        assertTrue(shown.contains("欢迎来到科研人学术圈"));
        assertTrue(shown.contains("很有收获"));
        assertTrue(shown.contains("张伟"));
        assertNotNull(((ImageView) activity.findViewById(R.id.backGroundPic)).getDrawable());
    }

    @Test
    public void pullRefreshesAndTheFooterLoadsMore() throws Exception {
        signInAs("13800000001");
        startHome();
        JSONArray posts = server.data.getJSONArray("academics");
        for (int i = 0; i < 6; i++) {
            posts.put(new JSONObject(posts.getJSONObject(3).toString()).put("id", 20 + i).put("content", "新动态" + i));
        }
        ListView list = list(R.id.ll_main_listView);
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 900, 0));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        waitAll();
        String shown = texts(list);
        assertTrue(shown, shown.indexOf("新动态5") < shown.indexOf("新动态0"));
        assertTrue(!shown.contains("欢迎来到科研人学术圈"));
        activity.findViewById(R.id.xlistview_footer_content).performClick();
        waitAll();
        assertTrue(texts(list).contains("欢迎来到科研人学术圈"));
        activity.findViewById(R.id.xlistview_footer_content).performClick();
        waitAll();
        assertEquals("没有更多的学术圈", toast());
    }

    @Test
    public void changesTheBackgroundToAPickedPicture() throws Exception {
        signInAs("13800000001");
        startHome();
        activity.findViewById(R.id.rl_click_replace_background).performClick();
        pickPicture();
        assertNotNull(server.pictures.get("background/13800000001"));
        assertNotNull(((ImageView) activity.findViewById(R.id.backGroundPic)).getDrawable());
    }
}
