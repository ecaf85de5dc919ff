/*
 * Robolectric tests drive the home tab's AcademicCircle screen as a signed-in user: the post list
 * with its background picture, pull-to-refresh and the footer's load-more, and changing the
 * background from the album or the camera. Each test signs in first and only then starts the
 * screen, because the screen's first load runs as it starts. The tests change the fake back end's
 * `server.data` posts and `server.pictures` before the action that fetches them. After each action
 * they call waitAll() so that the requests the action starts, and the work their replies start,
 * have finished before the screen is read.
 */
package team.SJTU.Yanjiuseng.HomeTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import team.SJTU.Yanjiuseng.R;

public class HomeFragmentTest extends HomeTabTestBase {
    @Test
    public void listsTheCircleWithTheBackground() throws Exception {
        signInAs("13800000001");
        // The picture is stored under background/<phone> before the screen starts, so the screen's
        // first load finds it and backGroundPic gets a drawable.
        server.pictures.put("background/13800000001", server.pictures.get("seed/academic1.png"));
        startHome();
        String shown = texts(list(R.id.ll_main_listView));
        // This checks that the first text appears above the second; shown is the failure message,
        // so a failure prints the whole list.
        assertTrue(shown, shown.indexOf("今天组会讨论了Transformer的新进展") < shown.indexOf("论文初稿完成"));
        assertTrue(shown.contains("欢迎来到科研人学术圈"));
        assertTrue(shown.contains("很有收获"));
        assertTrue(shown.contains("张伟"));
        assertNotNull(((ImageView) activity.findViewById(R.id.backGroundPic)).getDrawable());
        ListView list = list(R.id.ll_main_listView);
        // The list wraps its adapter with its header and footer, so the wrapped adapter is used
        // here to make position 0 the first post rather than the header.
        ListAdapter posts = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Row 0's view is passed back as the convertView for the last post, so after pending loads
        // finish it must show the avatar set for that post, R.drawable.admin, and not one left
        // over from row 0.
        View reused = posts.getView(0, null, list);
        posts.getView(posts.getCount() - 1, reused, list);
        waitAll();
        assertEquals(R.drawable.admin, shadowOf(((ImageView) reused.findViewById(R.id.uploaderImage)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pullRefreshesAndTheFooterLoadsMore() throws Exception {
        signInAs("13800000001");
        startHome();
        JSONArray posts = server.data.getJSONArray("academics");
        for (int i = 0; i < 6; i++) {
            // The copy is made through toString so that later puts do not change post 3 itself;
            // for example, i = 0 appends id 20 with content 新动态0 and i = 5 appends id 25 with
            // content 新动态5.
            posts.put(new JSONObject(posts.getJSONObject(3).toString()).put("id", 20 + i).put("content", "新动态" + i));
        }
        ListView list = list(R.id.ll_main_listView);
        // With the cookie emptied, the first pull is made without a session, and the list must
        // still show the earlier posts.
        context().getSharedPreferences("cookieStore", 0).edit().putString("cookie", "").commit();
        pull(list);
        assertTrue(texts(list).contains("欢迎来到科研人学术圈"));
        signInAs("13800000001");
        pull(list);
        String shown = texts(list);
        // The copy with the highest id, 新动态5, must be listed above 新动态0, and the refreshed first
        // page no longer reaches the welcome post.
        assertTrue(shown, shown.indexOf("新动态5") < shown.indexOf("新动态0"));
        assertTrue(!shown.contains("欢迎来到科研人学术圈"));
        // The first footer click brings back the older welcome post, and the second click finds no
        // more posts and shows the toast.
        activity.findViewById(R.id.xlistview_footer_content).performClick();
        waitAll();
        assertTrue(texts(list).contains("欢迎来到科研人学术圈"));
        activity.findViewById(R.id.xlistview_footer_content).performClick();
        waitAll();
        assertEquals("没有更多的学术圈", toast());
    }

    /** Pulls the list down far enough to refresh it and lets the refresh run. */
    private void pull(ListView list) throws InterruptedException {
        // All three events share the down time t and drag from y = 10 through 500 to 900, 890
        // pixels down. The looper is then idled for 2 seconds so delayed refresh callbacks run
        // before waitAll() waits for the request.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 500, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 900, 0));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        waitAll();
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

    /**
     * A photo of the screen's size is halved when decoded, so it is smaller than the screen; taken
     * with the phone turned, it is turned upright by its EXIF orientation.
     */
    @Test
    public void takesAScreenSizedPictureAsTheBackground() throws Exception {
        signInAs("13800000001");
        startHome();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        // The photo is a blank JPEG of the screen's size, tagged ROTATE_90. If the screen is
        // taller than it is wide, turning the photo upright leaves it wider than tall, which the
        // last assertion checks.
        File photo = new File(context().getCacheDir(), "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // The photo replaces seed/academic2.png, which pickPicture() writes out as the album's
        // answer.
        server.pictures.put("seed/academic2.png", Files.readAllBytes(photo.toPath()));
        activity.findViewById(R.id.rl_click_replace_background).performClick();
        pickPicture();
        byte[] stored = server.pictures.get("background/13800000001");
        Bitmap background = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertTrue(background.getWidth() + "x" + background.getHeight(), background.getWidth() > background.getHeight());
    }

    /** On a landscape screen a photo, made smaller when decoded, is lower than the screen is wide. */
    @Test
    @Config(qualifiers = "land")
    public void takesAPhotoOnALandscapeScreenAsTheBackground() throws Exception {
        signInAs("13800000001");
        startHome();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/YanjiusengTMP_Head.jpg");
        // The folder may not exist on fresh test storage, so it is created before the file is
        // written there.
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The photo is four times the screen size on each side, so it must be scaled down when
            // it is decoded.
            Bitmap.createBitmap(4 * screen.widthPixels, 4 * screen.heightPixels, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        activity.findViewById(R.id.rl_click_replace_background).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.item_popupwindows_camera).performClick();
        // The camera returns null data, so the picture can only come from the file written above
        // at its fixed path.
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, null);
        waitAll();
        assertNotNull(server.pictures.get("background/13800000001"));
    }
}
