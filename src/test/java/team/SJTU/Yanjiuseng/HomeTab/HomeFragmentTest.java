package team.SJTU.Yanjiuseng.HomeTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import team.SJTU.Yanjiuseng.R;

public class HomeFragmentTest extends HomeTabTestBase {
    @Test
    public void listsTheCircleWithTheBackground() throws Exception {
        signInAs("13800000001");
        server.pictures.put("background/13800000001", server.pictures.get("seed/academic1.png"));
        startHome();
        ListView list = list(R.id.ll_main_listView);
        String shown = texts(list);
        assertTrue(shown, shown.indexOf("今天组会讨论了Transformer的新进展") < shown.indexOf("论文初稿完成"));
        assertTrue(shown.contains("欢迎来到科研人学术圈"));
        assertTrue(shown.contains("很有收获"));
        assertTrue(shown.contains("张伟"));
        assertNotNull(((ImageView) activity.findViewById(R.id.backGroundPic)).getDrawable());
    }
}
