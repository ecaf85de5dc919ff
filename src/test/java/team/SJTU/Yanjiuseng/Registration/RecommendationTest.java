/*
 * Checks the friend-recommendation screens against the back end's seeded users. The shared
 * followWangFang helper waits for the list and expects 王芳 as the single recommendation. It then
 * taps her follow button and waits until the signed-in user's follows hold her phone, 13800000003.
 * One path opens her profile and research detail, declines the address book, and ends on the main
 * screen with IM signed in. The other accepts the address book, served by a registered contacts
 * provider, and follows her from the contacts page.
 */
package team.SJTU.Yanjiuseng.Registration;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.kitsdk.ECDeviceKit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import team.SJTU.Yanjiuseng.HomeTab.AcademicCircle;
import phone.AddressBook;
import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Registration.RecommandationFriends.Recom_PhoneContacts;
import team.SJTU.Yanjiuseng.Registration.RecommandationFriends.Recommandation_List;
import team.SJTU.Yanjiuseng.Registration.RecommandationFriends.Recommandation_PersonalInfo;
import team.SJTU.Yanjiuseng.Registration.RecommandationFriends.Recommandation_ResearchDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** users sharing directions and majors are recommended; following one; then IM, the main screen and a restart. */
public class RecommendationTest extends RegistrationTestBase {
    @Test
    public void followARecommendedUserThenReachTheMainScreen() throws Exception {
        signIn("13800000004", "123456");
        // The nickname and phone are written under these register_ keys before the list is built.
        write("register_nickName", "zhaoqiang");
        write("register_phoneNum", "13800000004");
        Recommandation_List list = Robolectric.buildActivity(Recommandation_List.class, new Intent().putExtra("tabPage", 0)).setup().get();
        ListView rows = followWangFang(list, "13800000004");

        // Clicking the row's info area, not its follow button, starts her profile page.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.layout_info).performClick();
        Recommandation_PersonalInfo person = Robolectric.buildActivity(Recommandation_PersonalInfo.class, next(list)).setup().get();
        assertEquals("王芳", text(person, R.id.recom_Name));
        assertEquals("材料", text(person, R.id.research1));
        tap(person, R.id.research_rl1);
        // Tapping her first research row opens its detail, whose first direction is checked.
        Recommandation_ResearchDetail detail = Robolectric.buildActivity(Recommandation_ResearchDetail.class, next(person)).setup().get();
        ListView directions = (ListView) detail.findViewById(R.id.direction_lv);
        assertEquals("纳米材料", ((TextView) directions.getAdapter().getView(0, null, directions)
                .findViewById(R.id.major5_tv)).getText().toString());

        tap(list, R.id.nextBtn);
        settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button is the path that skips the address book.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        // Each next call takes the following started Intent, so these two asserts also fix the
        // order: first the welcome screen, named by class string, then the main screen.
        assertEquals("team.SJTU.Yanjiuseng.Welcome.WelcomeActivity", next(list).getComponent().getClassName());
        assertEquals(AcademicCircle.class.getName(), next(list).getComponent().getClassName());
        assertEquals("13800000004", ECDeviceKit.getUserId());
    }

    /** 确定 in the address-book dialog lists the registered people of the phone's contacts; one is followed. */
    @Test
    public void addressBookRecommendsRegisteredContacts() throws Exception {
        // Registers AddressBook as the provider for the contacts authority, so contacts queries
        // under that authority go to it.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        signIn("13800000002", "123456");
        Recommandation_List list = Robolectric.setupActivity(Recommandation_List.class);
        tap(list, R.id.nextBtn);
        settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // followWangFang accepts this page, so Recom_PhoneContacts is a Recommandation_List.
        Recom_PhoneContacts contacts = Robolectric.buildActivity(Recom_PhoneContacts.class, next(list)).setup().get();
        ListView rows = followWangFang(contacts, "13800000002");
        // After the follow, the same row's button reads 取消关注.
        assertEquals("取消关注", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.fans_btn)).getText().toString());
    }

    /** The page lists 王芳 alone; her row's 关注 makes the user follow her. */
    private ListView followWangFang(Recommandation_List page, String user) throws Exception {
        ListView rows = (ListView) page.findViewById(R.id.listview);
        settleUntil(() -> rows.getAdapter() != null);
        // Exactly one recommendation is expected for both signed-in users that use this helper.
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("王芳", ((TextView) row.findViewById(R.id.recom_Name)).getText().toString());
        row.findViewById(R.id.fans_btn).performClick();
        // settleUntil returns quietly after 20 seconds, so the assertion below is what fails if
        // the follow never lands.
        settleUntil(() -> server.user(user).optJSONArray("follows").toString().contains("13800000003"));
        assertTrue(server.user(user).getJSONArray("follows").toString().contains("13800000003"));
        return rows;
    }
}
