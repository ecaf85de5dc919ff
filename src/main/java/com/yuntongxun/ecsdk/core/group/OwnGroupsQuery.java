/*
 * Pages through the groups the user has joined, turning each JSON item into an ECGroup and using
 * the last group's id as the cursor.
 */
package com.yuntongxun.ecsdk.core.group;

import com.yuntongxun.ecsdk.im.ECGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户已加入群组的分页查询，游标为最后一个群的id.
 */
final class OwnGroupsQuery extends GroupQueryTask {

    @Override
    boolean query(String page) {
        return addPage(page);
    }

    @Override
    Object parse(JSONObject item) throws JSONException {
        ECGroup group = new ECGroup();
        // groupId is required: getString throws if it is missing, which makes addPage reject the
        // whole page; the other text fields fall back to "" through optString.
        group.setGroupId(item.getString("groupId"));
        group.setName(item.optString("name"));
        group.setOwner(item.optString("owner"));
        group.setDeclare(item.optString("declare"));
        // A missing permission is read as NONE.
        group.setPermission(ECGroup.Permission.valueOf(item.optString("permission", "NONE")));
        return group;
    }

    @Override
    String idOf(Object item) {
        return ((ECGroup) item).getGroupId();
    }
}
