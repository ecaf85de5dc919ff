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
import com.yuntongxun.kitsdk.ECDeviceKit;
import com.yuntongxun.kitsdk.beans.ECAuthParameters;
import com.yuntongxun.kitsdk.db.GroupSqlManager;
import com.yuntongxun.kitsdk.listener.OnConnectSDKListener;
import com.yuntongxun.kitsdk.listener.OnInitSDKListener;
import com.yuntongxun.kitsdk.ui.ECChattingActivity;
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
    private final Map<JSONObject, String> members = new HashMap<JSONObject, String>();

    @Before
    public void keepMembers() {
        for (JSONObject g : IMManager.groups()) {
            members.put(g, g.getJSONArray("members").toString());
        }
    }

    @After
    public void restoreMembers() {
        for (Map.Entry<JSONObject, String> e : members.entrySet()) {
            e.getKey().put("members", new JSONArray(e.getValue()));
        }
    }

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
        return shadowOf((Application) context()).getNextStartedActivity();
    }

    @Test
    public void groupListShowsOwnGroupsAndOpensTheirChat() throws Exception {
        imSignIn("13800000002");
        ECDeviceKit.getIMKitManager().startGroupListActivity();
        GroupListActivity activity = Robolectric.buildActivity(GroupListActivity.class, nextStarted()).setup().get();
        settle();
        ListView list = (ListView) activity.findViewById(R.id.group_list);
        assertEquals(2, list.getCount());
        assertEquals("机器学习讨论组", list.getItemAtPosition(0));
        assertEquals("材料科学交流群", list.getItemAtPosition(1));

        list.performItemClick(null, 1, 1);
        Intent chat = nextStarted();
        assertEquals(ECChattingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("g8002", chat.getStringExtra(ECChattingActivity.RECIPIENTS));
    }
    private ApplyGroup applyGroup(String id, String name, String owner) {
        Intent intent = new Intent(context(), ApplyGroup.class).putExtra("groupID", id).putExtra("groupName", name)
                .putExtra("groupOwner", owner).putExtra("groupDeclaration", (String) null);
        return Robolectric.buildActivity(ApplyGroup.class, intent).setup().get();
    }

    @Test
    public void joiningAnOpenGroupRecordsItAndOpensItsChat() throws Exception {
        imSignIn("13800000004");
        ApplyGroup activity = applyGroup("g8003", "研究生学术沙龙", "13800000003");
        assertEquals("暂无群公告", ((TextView) activity.findViewById(R.id.group_notice)).getText().toString());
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
        applyGroup("g8002", "材料科学交流群", "13800000002").findViewById(R.id.apply_button).performClick();
        settle();
        assertEquals("申请加入群组成功，请等待管理员审核", ShadowToast.getTextOfLatestToast());
        assertFalse(GroupSqlManager.isJoined("g8002"));
        assertFalse(IMManager.isMember(IMManager.group("g8002"), "13800000001"));
        assertNull(nextStarted());
    }
}
