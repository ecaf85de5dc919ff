/*
 * Runs the kit's group screens against the test server that AppTestBase starts. The tests cover
 * listing one's groups, joining open and approval-only groups, inviting friends with the contact
 * picker and its letter side bar, and keeping each account's chats apart. Every test first signs
 * in to the IM layer with imSignIn, then drives an activity and calls settle after each action, so
 * request threads finish and their posted work runs before the assertions. Group member arrays
 * live in group objects that IMManager reaches through static calls, so keepMembers snapshots them
 * before each test and restoreMembers writes them back afterwards, undoing joins and invites.
 */
package com.yuntongxun.kitsdk.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.core.IMManager;
import com.yuntongxun.ecsdk.im.ECGroupMember;
import com.yuntongxun.kitsdk.Conversations;
import com.yuntongxun.kitsdk.ECDeviceKit;
import com.yuntongxun.kitsdk.beans.ECAuthParameters;
import com.yuntongxun.kitsdk.db.GroupSqlManager;
import com.yuntongxun.kitsdk.listener.OnConnectSDKListener;
import com.yuntongxun.kitsdk.listener.OnInitSDKListener;
import com.yuntongxun.kitsdk.ui.ECChattingActivity;
import com.yuntongxun.kitsdk.ui.ECConversationListActivity;
import com.yuntongxun.kitsdk.ui.InviteFriendHelper.SideBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import team.SJTU.Yanjiuseng.AppTestBase;

public class GroupsTest extends AppTestBase {
    /**
     * Maps each group object to its members array as JSON text, so later changes to the live array
     * cannot alter the snapshot.
     */
    private final Map<JSONObject, String> members = new HashMap<JSONObject, String>();

    @Before
    public void keepMembers() {
        for (JSONObject g : IMManager.groups()) {
            members.put(g, g.getJSONArray("members").toString());
        }
    }

    @After
    public void restoreMembers() {
        // A fresh JSONArray parsed from the saved text replaces the live array, so members added
        // during the test disappear.
        for (Map.Entry<JSONObject, String> e : members.entrySet()) {
            e.getKey().put("members", new JSONArray(e.getValue()));
        }
    }

    /**
     * Initializes the kit and logs in with the phone number as the user id. The listener callbacks
     * are left empty, and settle then waits for the requests the sign-in sends.
     */
    private void imSignIn(String phone) throws Exception {
        ECDeviceKit.init(phone, phone, context(), new OnInitSDKListener() {
            public void onInitialized() {
            }

            public void onError(Exception e) {
            }
        });
        ECAuthParameters parameters = new ECAuthParameters();
        parameters.setUserId(phone);
        ECDeviceKit.login(parameters, new OnConnectSDKListener() {
            public void onConnect() {
            }

            public void onDisconnect(ECError error) {
            }

            public void onConnectState(ECDevice.ECConnectState state, ECError error) {
            }
        });
        settle();
    }

    private Intent nextStarted() {
        // Returns the next activity started from the application, or null when none was started;
        // each call consumes one, which the null check in aGroupNeedingApprovalOnlyWaits relies
        // on.
        return shadowOf((Application) context()).getNextStartedActivity();
    }

    @Test
    public void groupListShowsOwnGroupsAndOpensTheirChat() throws Exception {
        imSignIn("13800000002");
        ECDeviceKit.getIMKitManager().startGroupListActivity();
        // Under Robolectric a started intent is only recorded, so the activity is built here from
        // the intent that startGroupListActivity left.
        GroupListActivity activity = Robolectric.buildActivity(GroupListActivity.class, nextStarted()).setup().get();
        settle();
        ListView list = (ListView) activity.findViewById(R.id.group_list);
        // Exactly two groups of 13800000002 are expected, in this order.
        assertEquals(2, list.getCount());
        assertEquals("机器学习讨论组", list.getItemAtPosition(0));
        assertEquals("材料科学交流群", list.getItemAtPosition(1));

        // A click on position 1, 材料科学交流群, must start the chat with that group's id, g8002, as
        // recipient.
        list.performItemClick(null, 1, 1);
        Intent chat = nextStarted();
        assertEquals(ECChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("g8002", chat.getStringExtra(ECChattingActivity.RECIPIENTS));
    }
    /** The chats of one account are not listed once another account signs in on the phone. */
    @Test
    public void anotherAccountDoesNotSeeTheLastAccountsChats() throws Exception {
        // The first account gets a conversation before a second account signs in on the same
        // device.
        imSignIn("13800000001");
        Conversations.add("13800000002", "李娜", "明天组会", true);
        imSignIn("13800000004");
        ECConversationListActivity chats = Robolectric.setupActivity(ECConversationListActivity.class);
        // The second account's list must be empty and must not show the chat with 李娜 left by the
        // first account.
        assertEquals(0, ((ListView) chats.findViewById(R.id.ccp_conversation_list)).getCount());
    }

    private ApplyGroup applyGroup(String id, String name, String owner) {
        // A null declaration is passed so that the notice shows its placeholder text, which
        // joiningAnOpenGroupRecordsItAndOpensItsChat checks.
        Intent intent = new Intent(context(), ApplyGroup.class).putExtra("groupID", id).putExtra("groupName", name)
                .putExtra("groupOwner", owner).putExtra("groupDeclaration", (String) null);
        return Robolectric.buildActivity(ApplyGroup.class, intent).setup().get();
    }

    @Test
    public void joiningAnOpenGroupRecordsItAndOpensItsChat() throws Exception {
        imSignIn("13800000004");
        ApplyGroup activity = applyGroup("g8003", "研究生学术沙龙", "13800000003");
        assertEquals("暂无群公告", ((TextView) activity.findViewById(R.id.group_notice)).getText().toString());
        // g8003 is open, so applying joins at once, records the join both locally and in the
        // group's member list, and opens its chat.
        activity.findViewById(R.id.apply_button).performClick();
        settle();
        assertEquals("群组 研究生学术沙龙已加入成功", ShadowToast.getTextOfLatestToast());
        assertTrue(GroupSqlManager.isJoined("g8003"));
        assertTrue(IMManager.isMember(IMManager.group("g8003"), "13800000004"));
        Intent chat = nextStarted();
        assertEquals(ECChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("g8003", chat.getStringExtra(ECChattingActivity.RECIPIENTS));
    }

    @Test
    public void aGroupNeedingApprovalOnlyWaits() throws Exception {
        imSignIn("13800000001");
        // g8002 needs approval, so applying only shows the waiting toast: nothing is recorded and
        // no chat starts.
        applyGroup("g8002", "材料科学交流群", "13800000002").findViewById(R.id.apply_button).performClick();
        settle();
        assertEquals("申请加入群组成功，请等待管理员审核", ShadowToast.getTextOfLatestToast());
        assertFalse(GroupSqlManager.isJoined("g8002"));
        assertFalse(IMManager.isMember(IMManager.group("g8002"), "13800000001"));
        assertNull(nextStarted());
    }
    private MobileContactSelectActivity contactSelect() throws Exception {
        // The picker needs both sign-ins: the app session, whose friends come from the test
        // server's follows list, and the IM login.
        signIn("13800000001", "123456");
        imSignIn("13800000001");
        Intent intent = new Intent(context(), MobileContactSelectActivity.class).putExtra("groupID", "g8004")
                .putExtra("groupName", "张伟课题组");
        MobileContactSelectActivity activity = Robolectric.buildActivity(MobileContactSelectActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static String rowName(ListView list, int row) {
        // getChildAt counts only the views on screen, so the adapter row is shifted by the first
        // visible position, and the row must be on screen; for example, row 10 with first visible
        // position 10 is child 0.
        return ((TextView) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.contact_name)).getText().toString();
    }

    @Test
    public void invitedFriendsBecomeMembers() throws Exception {
        // Adding 13800000004 to the follows before the picker opens gives a second friend row, 赵强,
        // after 李娜.
        server.user("13800000001").getJSONArray("follows").put("13800000004"); // a second friend
        MobileContactSelectActivity activity = contactSelect();
        ListView list = (ListView) activity.findViewById(R.id.contacts_lv);
        assertEquals("李娜", rowName(list, 0));
        assertEquals("赵强", rowName(list, 1));
        // Checks the invite box of both rows; children 0 and 1 are rows 0 and 1 because the list
        // starts at the top here.
        for (int row = 0; row < 2; row++) {
            list.getChildAt(row).findViewById(R.id.invite_check).performClick();
        }
        // After OK and settle the picker must be finishing.
        activity.findViewById(R.id.okBtn).performClick();
        settle();
        assertTrue(activity.isFinishing());

        final List<String> accounts = new ArrayList<String>();
        // Reads the member list back through the SDK. The listener clears the list before filling
        // it, so only the latest answer counts, and settle lets that answer arrive.
        ECDevice.getECGroupManager().queryGroupMembers("g8004", new ECGroupManager.OnQueryGroupMembersListener() {
            public void onQueryGroupMembersComplete(ECError error, List<ECGroupMember> result) {
                accounts.clear();
                for (ECGroupMember member : result) {
                    accounts.add(member.getVoipAccount());
                }
            }
        });
        settle();
        // Both checked friends, 13800000002 and 13800000004, must now be members along with
        // 13800000001, in this order.
        assertEquals("[13800000001, 13800000002, 13800000004]", accounts.toString());
    }

    /** A friend with neither name nor nickname is listed too. */
    @Test
    public void aFriendWithoutAnyNameIsListed() throws Exception {
        server.user("13800000001").getJSONArray("follows").put("13800000004");
        // 13800000004 gets an empty name and an empty nickname, yet the list must still hold two
        // rows, one per friend.
        server.user("13800000004").put("name", "").put("nickname", "");
        MobileContactSelectActivity activity = contactSelect();
        assertEquals(2, ((ListView) activity.findViewById(R.id.contacts_lv)).getCount());
    }

    @Test
    public void sideBarJumpsToTheFirstFriendOfALetter() throws Exception {
        // Adds twenty friends: for i from 0 to 9 the names are 安0 to 安9, for i from 10 to 19 they
        // are 周10 to 周19, and the phones run from 13900000010 to 13900000029.
        for (int i = 0; i < 20; i++) {
            String phone = "139000000" + (10 + i);
            // Copying 13800000004's record through toString gives a separate object, so setting
            // phone and name leaves the original record unchanged.
            server.data.getJSONArray("users").put(new JSONObject(server.user("13800000004").toString())
                    .put("phone", phone).put("name", (i < 10 ? "安" : "周") + i));
            server.user("13800000001").getJSONArray("follows").put(phone);
        }
        MobileContactSelectActivity activity = contactSelect();
        ListView list = (ListView) activity.findViewById(R.id.contacts_lv);
        SideBar sideBar = (SideBar) activity.findViewById(R.id.sidebar);
        // 11.5 / letters.length of the bar's height is the middle of the twelfth letter slot,
        // index 11, which the assertion below expects to be L.
        float y = (11.5f / SideBar.letters.length) * sideBar.getHeight(); // "L"
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        settle();
        assertEquals("L", ((TextView) activity.findViewById(R.id.dialog)).getText().toString());
        // The ten 安 friends come before L, taking positions 0 to 9, so the first L friend, 李娜, is
        // at 10 and is scrolled to the top.
        assertEquals(10, list.getFirstVisiblePosition());
        assertEquals("李娜", rowName(list, 10));
    }
}
