/*
 * Pages through one group's members, turning each JSON item into an ECGroupMember tagged with the
 * queried group, with the last member's voipAccount as the cursor.
 */
package com.yuntongxun.ecsdk.core.group;

import com.yuntongxun.ecsdk.im.ECGroupMember;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个群的成员分页查询，游标为最后一个成员的账号；换群时从头开始.
 */
final class GroupMembersQuery extends GroupQueryTask {
    private String groupId;

    @Override
    boolean query(String groupId, String page) {
        // Only a switch from one group to another clears earlier pages; the first query, while
        // groupId is still null, keeps state.
        if (this.groupId != null && !this.groupId.equals(groupId)) {
            reset();
        }
        this.groupId = groupId;
        return addPage(page);
    }

    @Override
    void reset() {
        super.reset();
        groupId = null;
    }

    @Override
    Object parse(JSONObject item) throws JSONException {
        ECGroupMember member = new ECGroupMember();
        // Members carry the group id from the current query, since the item itself is read only
        // for voipAccount.
        member.setBelong(groupId);
        member.setVoipAccount(item.getString("voipAccount"));
        return member;
    }

    @Override
    String idOf(Object item) {
        return ((ECGroupMember) item).getVoipAccount();
    }
}
