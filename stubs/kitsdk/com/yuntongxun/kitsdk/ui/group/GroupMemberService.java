/* Stand-in for the IM UI kit's group member service: invites accounts into a group through the SDK. */
package com.yuntongxun.kitsdk.ui.group;

import android.util.Log;

import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;

public class GroupMemberService {
    public static void inviteMembers(String groupId, String reason, ECGroupManager.InvitationMode mode, String[] members) {
        ECDevice.getECGroupManager().inviteJoinGroup(groupId, reason, members, mode,
                new ECGroupManager.OnInviteJoinGroupListener() {
                    @Override
                    public void onInviteJoinGroupComplete(ECError error, String groupId, String[] members) {
                        if (error.errorCode != 200) {
                            Log.e("GroupMemberService", "invite into " + groupId + " failed: " + error);
                        }
                    }
                });
    }
}
