/*
 * Stand-in for the IM SDK's group manager: the listeners the project's group code implements, joining and
 * inviting (on the stand-in's groups in IMManager) and the group queries, run through the project's
 * GroupQueryManager.
 */
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.core.IMManager;
import com.yuntongxun.ecsdk.core.RequestListener;
import com.yuntongxun.ecsdk.core.group.GroupQueryApi;
import com.yuntongxun.ecsdk.core.group.GroupQueryManager;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECGroupMember;
import com.yuntongxun.ecsdk.platformtools.ECHandlerHelper;

import org.json.JSONObject;

import java.util.List;

public class ECGroupManager {
    /** No such group. */
    public static final int GROUP_NOT_EXIST = 590010;
    /** A private group is joined only by invitation. */
    public static final int GROUP_PRIVATE = 590011;
    /** The user is a member already. */
    public static final int ALREADY_MEMBER = 590017;

    public enum InvitationMode { FORCE_PULL }

    public interface OnQueryOwnGroupsListener extends RequestListener {
        void onQueryOwnGroupsComplete(ECError error, List<ECGroup> groups);
    }

    public interface OnQueryGroupMembersListener extends RequestListener {
        void onQueryGroupMembersComplete(ECError error, List<ECGroupMember> members);
    }

    public interface OnJoinGroupListener {
        void onJoinGroupComplete(ECError error, String groupId);
    }

    public interface OnInviteJoinGroupListener {
        void onInviteJoinGroupComplete(ECError error, String groupId, String[] members);
    }

    private final GroupQueryManager queries = new GroupQueryManager(new IMManager(), new ECHandlerHelper(), null);

    public void queryOwnGroups(OnQueryOwnGroupsListener listener) {
        queries.queryCommand(GroupQueryApi.QUERY_OWN_GROUPS, null, listener);
    }

    public void queryGroupMembers(String groupId, OnQueryGroupMembersListener listener) {
        queries.queryCommand(GroupQueryApi.QUERY_GROUP_MEMBERS, groupId, listener);
    }

    /** An open group takes the user in; one needing approval waits for its owner (200, no member yet). */
    public void joinGroup(final String groupId, String declare, final OnJoinGroupListener listener) {
        final int code;
        synchronized (IMManager.class) {
            JSONObject group = IMManager.group(groupId);
            String user = IMManager.getUserId();
            if (group == null) {
                code = GROUP_NOT_EXIST;
            } else if (IMManager.isMember(group, user)) {
                code = ALREADY_MEMBER;
            } else {
                ECGroup.Permission permission = ECGroup.Permission.valueOf(group.optString("permission", "NONE"));
                if (permission == ECGroup.Permission.NONE) {
                    group.getJSONArray("members").put(user);
                }
                code = permission == ECGroup.Permission.PRIVATE ? GROUP_PRIVATE : 200;
            }
        }
        ECHandlerHelper.postRunnOnUI(new Runnable() {
            @Override
            public void run() {
                listener.onJoinGroupComplete(new ECError(code), groupId);
            }
        });
    }

    /** FORCE_PULL: the invited accounts become members at once. */
    public void inviteJoinGroup(final String groupId, String reason, final String[] members, InvitationMode mode,
                                final OnInviteJoinGroupListener listener) {
        final int code;
        synchronized (IMManager.class) {
            JSONObject group = IMManager.group(groupId);
            if (group == null) {
                code = GROUP_NOT_EXIST;
            } else {
                for (String member : members) {
                    if (!IMManager.isMember(group, member)) {
                        group.getJSONArray("members").put(member);
                    }
                }
                code = 200;
            }
        }
        ECHandlerHelper.postRunnOnUI(new Runnable() {
            @Override
            public void run() {
                listener.onInviteJoinGroupComplete(new ECError(code), groupId, members);
            }
        });
    }
}
