/*
 * Drives the me tab of the main screen as a signed-in user: profile editors, directions,
 * associations, own topics, collections, claimed funds, password and log-out. It checks both the
 * views and the test server's stored user JSON. The @Before step signs in, initialises the image
 * loader, builds AcademicCircle, taps the me tab and waits for the fetched name. Waits go through
 * waitFor, which settles repeatedly and forces a 480x800 layout so list rows exist as children.
 * View lookups go through view(), which looks under the me tab's layout first. tap, tapIn, pick
 * and pressDialog settle after each click, so one step's requests finish before the next step.
 */
package team.SJTU.Yanjiuseng.MeTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.yuntongxun.kitsdk.ECDeviceKit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Callable;

import team.SJTU.Yanjiuseng.AppTestBase;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircle;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.ServiceTab.SpecificFoundation;
import team.SJTU.Yanjiuseng.Welcome.AppStartActivity;

/** The me tab of the main screen, driven as a signed-in user. */
public class MeTabTest extends AppTestBase {
    /**
     * ME is the account signed in for every test and the key for every server-side user lookup.
     */
    private static final String ME = "13800000001";
    private AcademicCircle activity;

    @Before
    public void openMeTab() throws Exception {
        signIn(ME, "123456");
        write("userLoginNickName", "zhangwei");
        // Universal Image Loader refuses to display images until init is called, so this runs
        // before the main screen is built.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context()));
        activity = Robolectric.buildActivity(AcademicCircle.class).setup().get();
        tap(R.id.tab_me);
        // The tab shows "姓名：" followed by the fetched name, so this waits for the profile fetch to
        // land.
        waitFor(() -> text(R.id.personal_info_userName).equals("姓名：张伟"));
    }

    @Test
    public void changedNameIsStoredAndShownAndUnchangedGenderKept() throws Exception {
        // The gender is stored as "女" on the server only, and the gender editor is saved without a
        // change. The stored value must stay "女", which shows the editor started from the fetched
        // value.
        server.user(ME).put("gender", "女");
        tap(R.id.layout_me_info);
        waitFor(() -> text(R.id.tv_personal_info_name).equals("张伟"));
        tap(R.id.button_personal_info_name);
        ((EditText) view(R.id.name_change_name_ET)).setText("张伟明");
        tap(R.id.button_nameChange_save);
        // The name editor has closed once its field can no longer be found.
        waitFor(() -> view(R.id.name_change_name_ET) == null);
        assertEquals("张伟明", text(R.id.tv_personal_info_name));
        assertEquals("张伟明", server.user(ME).getString("name"));
        tap(R.id.button_personal_info_gender);
        tap(R.id.button_gender_change_save);
        waitFor(() -> view(R.id.button_gender_change_save) == null);
        assertEquals("女", server.user(ME).getString("gender"));
        tap(R.id.button_personal_info_back);
        waitFor(() -> text(R.id.personal_info_userName).equals("姓名：张伟明"));
    }

    /** Cancel or back pressed while a save runs: the save still lands, and its late reply closes nothing. */
    @Test
    public void editorsLeftWhileSavingKeepTheSave() throws Exception {
        tap(R.id.layout_me_info);
        tap(R.id.button_personal_info_name);
        ((EditText) view(R.id.name_change_name_ET)).setText("张伟明");
        // Save is clicked, then cancel right away. saveAndLeave waits until the request carrying
        // "keyword=name" reached the server, and the stored name must still change.
        saveAndLeave(R.id.button_nameChange_save, R.id.button_nameChange_cancel, "keyword=name");
        assertEquals("张伟明", server.user(ME).getString("name"));
        tap(R.id.button_personal_info_gender);
        tap(R.id.female_rl);
        saveAndLeave(R.id.button_gender_change_save, R.id.button_gender_change_cancel, "keyword=sex");
        assertEquals("女", server.user(ME).getString("gender"));
        tap(R.id.button_personal_info_office);
        // Picks the second row of the place list. The expected stored workingPlace is the name
        // that row holds in the seed data.
        tapIn((ListView) view(R.id.place_lv), 1, R.id.item_ll);
        saveAndLeave(R.id.button_workingPlaceChoose_save, R.id.button_workingPlaceChoose_cancel, "keyword=workingPlaceId");
        assertEquals("复旦大学", server.user(ME).getString("workingPlace"));
        tap(R.id.button_personal_info_back);
        changePassword("123456", "654321");
        leave(R.id.button_password_change_back, "changePwd");
        assertEquals("654321", server.user(ME).getString("pwd"));
    }

    /** Back on the main screen before the profile reply came: the reply is dropped. */
    @Test
    public void appLeftBeforeTheProfileReply() throws Exception {
        // This builds a second main screen, apart from the @Before one. Clearing requestLog makes
        // only this screen's requests count.
        ActivityController<AcademicCircle> left = Robolectric.buildActivity(AcademicCircle.class).setup();
        settle();
        server.requestLog.clear();
        left.get().findViewById(R.id.tab_me).performClick();
        // Runs the click's posted work, so the tab switch and its profile request begin.
        ShadowLooper.idleMainLooper();
        // Polls for up to 100 rounds of 50 ms, until server.quiet(300) holds and a getUserInfo
        // request has been logged. The screen is then left and destroyed before the reply is
        // handled. The final settle lets the reply arrive, and the test passes if nothing throws.
        for (int i = 0; i < 100 && !(server.quiet(300) && server.requestLog.toString().contains("getUserInfo")); i++) {
            Thread.sleep(50);
        }
        left.get().onBackPressed();
        left.pause().stop().destroy();
        settle();
    }

    @Test
    public void directionIsRemovedAndAdded() throws Exception {
        tap(R.id.layout_me_domain);
        ListView list = (ListView) view(R.id.direction_lv);
        // The seed gives this user two directions. Deleting row 0 must leave only the other one
        // stored.
        assertEquals(2, list.getCount());
        tapIn(list, 0, R.id.delete_tv);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("[\"计算机视觉\"]", server.user(ME).getJSONArray("directions").toString());

        // After the delete, the add control sits in the list's first row.
        tapIn(list, 0, R.id.add_direction_rl);
        chooseNaturalLanguageProcessing();
        waitFor(() -> server.user(ME).getJSONArray("directions").length() == 2);
        assertEquals("自然语言处理", server.user(ME).getJSONArray("directions").getString(1));
        waitFor(() -> ((ListView) view(R.id.direction_lv)).getCount() == 2);
    }

    @Test
    public void directionIsAddedToAnEmptyList() throws Exception {
        server.user(ME).put("directions", new JSONArray());
        tap(R.id.layout_me_domain);
        // With no directions, the add control is found through view() rather than inside a row,
        // once it becomes visible.
        waitFor(() -> view(R.id.add_direction_rl).getVisibility() == View.VISIBLE);
        tap(R.id.add_direction_rl);
        chooseNaturalLanguageProcessing();
        waitFor(() -> server.user(ME).getJSONArray("directions").length() == 1);
        assertEquals("[\"自然语言处理\"]", server.user(ME).getJSONArray("directions").toString());
    }

    /** Walks DomainChoosing's five levels down the first rows to 自然语言处理 and saves. */
    private void chooseNaturalLanguageProcessing() throws Exception {
        // Each round picks row 0 at the current level, taps the next section tab, and waits until
        // the list holds a different adapter object, which is how the next level's rows arrive.
        // Comparing adapters still works when two levels have the same row count. After four
        // rounds, row 2 of the last level is picked and saved.
        int[] sections = {R.id.section2, R.id.section3, R.id.section4, R.id.section5};
        for (int tab = 0; tab < sections.length; tab++) {
            pick(R.id.domain_lv, 0);
            ListView choices = (ListView) view(R.id.domain_lv);
            Object shown = choices.getAdapter();
            tap(sections[tab]);
            waitFor(() -> choices.getAdapter() != shown);
        }
        pick(R.id.domain_lv, 2);
        tap(R.id.save_btn);
    }

    /** After the middle one of three associations is deleted, an added one takes its slot and the other two stay. */
    @Test
    public void associationIsAddedAfterTheMiddleOneIsDeleted() throws Exception {
        // The user gets three associations. A new leaf is appended three levels down the first
        // branch of the server's association tree, where picking row 2 at the last level is
        // expected to select it.
        server.user(ME).put("associations", new JSONArray().put("中国计算机学会").put("中国电子学会").put("中国材料研究学会"));
        server.data.getJSONArray("associations").getJSONObject(0).getJSONArray("children").getJSONObject(0)
                .getJSONArray("children").getJSONObject(0).getJSONArray("children")
                .put(new JSONObject().put("id", "a1113").put("name", "中国自动化学会"));
        tap(R.id.layout_me_info);
        tap(R.id.button_personal_info_LGroup);
        tap(R.id.delete_topic_tv2);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        tap(R.id.rl_add_button);
        for (int section : new int[] {R.id.section2, R.id.section3, R.id.section4}) {
            pick(R.id.group_lv, 0);
            tap(section);
        }
        pick(R.id.group_lv, 2);
        tap(R.id.save_btn);
        waitFor(() -> server.user(ME).getJSONArray("associations").toString().contains("中国自动化学会"));
        // The assertion fixes the order: the two kept associations in their old order, then the
        // new one at the end.
        assertEquals("[\"中国计算机学会\",\"中国材料研究学会\",\"中国自动化学会\"]", server.user(ME).getJSONArray("associations").toString());
    }

    @Test
    public void ownTopicIsDeleted() throws Exception {
        tap(R.id.layout_me_topic);
        // The seed gives this user exactly one own topic.
        waitFor(() -> listCount(R.id.topic_lv) == 1);
        assertEquals("科研和生活怎么平衡", textIn(R.id.topic_lv, 0, R.id.topic_title_tv));
        tapIn((ListView) view(R.id.topic_lv), 0, R.id.delete_topic_tv);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> listCount(R.id.topic_lv) == 0);
        assertFalse(server.data.getJSONArray("topics").toString().contains("科研和生活怎么平衡"));
    }

    @Test
    public void ownTopicEditScreenIsShownOverTheList() throws Exception {
        tap(R.id.layout_me_topic);
        tapIn((ListView) view(R.id.topic_lv), 0, R.id.edit_topic_tv);
        Rect shown = new Rect();
        // The edit screen's title field must be visible on screen with its top within the
        // 800-pixel height that waitFor lays out.
        waitFor(() -> view(R.id.et_title).getGlobalVisibleRect(shown) && shown.top < 800);
    }

    @Test
    public void collectionIsRemoved() throws Exception {
        // A single collection entry with collectId 7 points to topic 1, so the list has one row to
        // cancel.
        server.user(ME).put("collections", new JSONArray().put(new JSONObject().put("collectId", 7).put("id", "topic1")
                .put("image", "").put("content", "国家自然科学基金申请经验交流").put("link", "#1")));
        tap(R.id.layout_me_collection);
        assertEquals("国家自然科学基金申请经验交流", textIn(R.id.ll_main_listView, 0, R.id.link_tv));
        tapIn((ListView) view(R.id.ll_main_listView), 0, R.id.collectionCancel);
        pressDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> server.user(ME).getJSONArray("collections").length() == 0);
    }

    @Test
    public void claimedFundIsListedAndOpens() throws Exception {
        // Fund "1" is marked as claimed; its project name and the "fundId" extra are checked
        // below.
        server.user(ME).put("claimedFunds", new JSONArray().put("1"));
        tap(R.id.layout_me_fund);
        assertEquals("基于深度学习的图像识别研究", textIn(R.id.result_lv, 0, R.id.project_name_tv));
        tapIn((ListView) view(R.id.result_lv), 0, R.id.item_ll);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpecificFoundation.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("fundId"));
    }

    @Test
    public void changedPasswordLogsInAndTheOldOneDoesNot() throws Exception {
        changePassword("123456", "654321");
        waitFor(() -> server.user(ME).getString("pwd").equals("654321"));
        // The new password must not appear anywhere in the logged request text.
        assertFalse(server.requestLog.toString(), server.requestLog.toString().contains("654321"));
        // login() asks the local test server's verifyAccount directly, so this checks what the
        // server accepts, apart from the app.
        assertEquals("success", login("654321"));
        assertFalse("success".equals(login("123456")));
    }

    @Test
    public void wrongOldPasswordIsRefused() throws Exception {
        changePassword("111111", "654321");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("原密码不正确", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText());
        // After the refusal the stored password is unchanged.
        assertEquals("123456", server.user(ME).getString("pwd"));
    }

    @Test
    public void logOutLeadsToTheStartPage() throws Exception {
        tap(R.id.layout_me_setting);
        tap(R.id.button_log_out);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppStartActivity.class.getName(), started.getComponent().getClassName());
        // Log-out starts the start page, finishes the main screen, deletes the "session" file and
        // clears the kit's user id.
        assertTrue(activity.isFinishing());
        assertFalse(new File(context().getFilesDir(), "session").exists());
        assertNull(ECDeviceKit.getUserId());
    }

    /**
     * Fills the old password, then the new one twice (new and confirm). Save is clicked without
     * settling, so each caller decides how to wait.
     */
    private void changePassword(String oldPwd, String newPwd) throws Exception {
        tap(R.id.layout_me_safety);
        tap(R.id.rel_changePwd);
        ((EditText) view(R.id.pwd_change_oldpwd)).setText(oldPwd);
        ((EditText) view(R.id.pwd_change_newpwd)).setText(newPwd);
        ((EditText) view(R.id.pwd_change_confirmpwd)).setText(newPwd);
        view(R.id.button_password_change_save).performClick();
    }

    private void saveAndLeave(int save, int cancel, String request) throws Exception {
        view(save).performClick();
        leave(cancel, request);
    }

    /** Taps cancel before the save's reply is handled; the screen goes once the save request reached the server. */
    private void leave(int cancel, String request) throws Exception {
        // Cancel is clicked before waiting, so the screen closes while the save is still in
        // flight. The loop polls the request log for up to 100 rounds of 50 ms, and it ends
        // without failing if the request never shows. The settle then lets the late reply be
        // handled.
        view(cancel).performClick();
        for (int i = 0; i < 100 && !server.requestLog.toString().contains(request); i++) {
            Thread.sleep(50);
        }
        settle();
    }

    private String login(String pwd) throws Exception {
        // The reply's JSON "returnType" is returned as is; "success" means the server accepted the
        // password.
        try (InputStream in = new URL("http://localhost:18080/appcontroller/verifyAccount?phone=" + ME + "&pwd=" + pwd).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("returnType");
        }
    }

    private void tap(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    /** Taps a view of a list's row, once the list shows that row. */
    private void tapIn(ListView list, int position, int id) throws Exception {
        // getChildCount counts laid-out rows, not adapter items, so this relies on waitFor's
        // forced layout. Child index equals adapter position only while the list shows its top.
        waitFor(() -> list.getChildCount() > position);
        list.getChildAt(position).findViewById(id).performClick();
        settle();
    }

    private void pick(int listId, int position) throws Exception {
        // This first waits for the adapter to hold the row, then tapIn waits for that row to be
        // laid out.
        waitFor(() -> listCount(listId) > position);
        ListView list = (ListView) view(listId);
        tapIn(list, position, R.id.item_ll);
    }

    private void pressDialog(int which) throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** The view with that id on the me tab, where other tabs' views may share ids, else on the screen. */
    private View view(int id) {
        // layout_fragment_me is absent when the me tab is not attached, and then the lookup falls
        // back to the whole screen.
        View me = activity.findViewById(R.id.layout_fragment_me);
        View view = me == null ? null : me.findViewById(id);
        return view != null ? view : activity.findViewById(id);
    }

    private String text(int id) {
        View view = view(id);
        // A missing view gives "", so a waitFor condition on text() keeps waiting instead of
        // throwing.
        return view == null ? "" : ((TextView) view).getText().toString();
    }

    private String textIn(int listId, int position, int id) throws Exception {
        ListView list = (ListView) view(listId);
        waitFor(() -> list.getChildCount() > position);
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private int listCount(int listId) {
        ListView list = (ListView) view(listId);
        // -1 separates a missing list or adapter from an empty one, so waits on "> position" stay
        // false until the list exists.
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** Lets background work finish until the condition holds (the app's threads may start late). */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs at most 100 rounds. Each round settles, then measures and lays out the window at
        // exactly 480x800, so lists create their row views. A condition that is still false
        // afterwards fails the assertion below.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            settle();
            View root = activity.getWindow().getDecorView();
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
        }
        assertTrue(condition.call());
    }

    /** Before the profile was ever fetched (no profile files yet, the fetch refused), the editors open empty and on male, and 工作单位 asks for a region first. */
    @Test
    public void nameAndGenderEditorsOpenBeforeTheProfileWasFetched() throws Exception {
        // Removing these files and blanking the cookie means no stored profile exists and the
        // fetch is refused, so the editors open with no fetched values.
        context().deleteFile("name");
        context().deleteFile("sex");
        context().deleteFile("city");
        context().getSharedPreferences("cookieStore", 0).edit().putString("cookie", "").commit();
        tap(R.id.layout_me_info);
        waitFor(() -> view(R.id.button_personal_info_gender) != null);
        tap(R.id.button_personal_info_gender);
        // With no stored gender, the male box shows the checked background.
        assertEquals(R.drawable.check_true, shadowOf(view(R.id.male_cb).getBackground()).getCreatedFromResId());
        tap(R.id.button_gender_change_cancel);
        tap(R.id.button_personal_info_name);
        assertEquals("请输入姓名", ((EditText) view(R.id.name_change_name_ET)).getHint().toString());
        tap(R.id.button_nameChange_cancel);
        tap(R.id.button_personal_info_office);
        assertEquals("请先选择地区", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText());
    }
}
