/*
 * Tests the academic circle's post editor, which the home screen's send button opens in the
 * fl_home container. openIssue runs before each test, signed in as 13800000001, and keeps that
 * fragment's view. A post is checked both in the test server's academics array and in the home
 * list that returns after sending. Each action is followed by waitAll before toasts or data are
 * read, so its requests and their results have finished.
 */
package team.SJTU.Yanjiuseng.HomeTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import team.SJTU.Yanjiuseng.R;

public class AcademicIssueTest extends HomeTabTestBase {
    private View issue;

    @Before
    public void openIssue() throws Exception {
        signInAs("13800000001");
        startHome();
        activity.findViewById(R.id.ib_circlefriends_send).performClick();
        waitAll();
        issue = activity.getSupportFragmentManager().findFragmentById(R.id.fl_home).getView();
    }

    @Test
    public void postsTextWithAPicture() throws Exception {
        ((EditText) issue.findViewById(R.id.et_content)).setText("新的实验结果");
        issue.findViewById(R.id.circleImg1).performClick();
        pickPicture();
        // Picking a picture for the first slot makes a second slot visible for the next picture.
        assertEquals(View.VISIBLE, issue.findViewById(R.id.circleImg2).getVisibility());
        issue.findViewById(R.id.sendBtn).performClick();
        waitAll();
        assertEquals("发送成功", toast());
        JSONArray posts = server.data.getJSONArray("academics");
        // The new post is the last entry of academics; its content is compared after URL-decoding,
        // and it must carry exactly one picture.
        JSONObject post = posts.getJSONObject(posts.length() - 1);
        assertEquals("新的实验结果", java.net.URLDecoder.decode(post.getString("content"), "UTF-8"));
        assertEquals(1, post.getJSONArray("pictures").length());
        String shown = texts(list(R.id.ll_main_listView));
        // The new post must be listed above an older post.
        assertTrue(shown, shown.indexOf("新的实验结果") < shown.indexOf("今天组会讨论了Transformer的新进展"));
        activity.findViewById(R.id.ib_circlefriends_send).performClick();
        waitAll();
        issue = activity.getSupportFragmentManager().findFragmentById(R.id.fl_home).getView();
        ((EditText) issue.findViewById(R.id.et_content)).setText("第二条");
        issue.findViewById(R.id.sendBtn).performClick();
        waitAll();
        shown = texts(list(R.id.ll_main_listView));
        // After a second post, the first post's text must appear only once, so the list is not
        // filled twice.
        assertEquals(shown, shown.indexOf("新的实验结果"), shown.lastIndexOf("新的实验结果"));
    }

    @Test
    public void postsAfterAPickedPictureCouldNotBeRead() throws Exception {
        ((EditText) issue.findViewById(R.id.et_content)).setText("无图");
        issue.findViewById(R.id.circleImg1).performClick();
        // Chooses the album item from the picture menu, which starts a picker for a result; its
        // request code is then used to deliver the result.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.item_popupwindows_Photo).performClick();
        int request = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        // The returned file is never written, so the picture cannot be read, yet sending must
        // still succeed.
        Uri gone = Uri.fromFile(new File(context().getCacheDir(), "gone.png"));
        shadowOf(activity).callOnActivityResult(request, Activity.RESULT_OK, new Intent().setData(gone));
        issue.findViewById(R.id.sendBtn).performClick();
        waitAll();
        assertEquals("发送成功", toast());
    }

    @Test
    public void refusesAnEmptyPost() throws Exception {
        issue.findViewById(R.id.sendBtn).performClick();
        waitAll();
        assertEquals("请填写学术圈内容", toast());
        // No post is added: academics still holds 6 entries.
        assertEquals(6, server.data.getJSONArray("academics").length());
    }
}
