/*
 * Stand-in for the IM UI kit's local group table: in memory. A group's details come from the IM
 * stand-in's groups (IMManager); the join status is what the app records here.
 */
package com.yuntongxun.kitsdk.db;

import com.yuntongxun.ecsdk.core.IMManager;
import com.yuntongxun.ecsdk.im.ECGroup;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class GroupSqlManager {
    private static final Map<String, Boolean> joinStatus = new HashMap<String, Boolean>();

    /** The group as the IM holds it, or null for an unknown id. */
    public static ECGroup getECGroup(String groupId) {
        JSONObject g = IMManager.group(groupId);
        if (g == null) {
            return null;
        }
        ECGroup group = new ECGroup();
        group.setGroupId(groupId);
        group.setName(g.optString("name"));
        group.setOwner(g.optString("owner"));
        group.setDeclare(g.optString("declare"));
        group.setPermission(ECGroup.Permission.valueOf(g.optString("permission", "NONE")));
        return group;
    }

    public static synchronized void updateJoinStatus(String groupId, boolean joined) {
        joinStatus.put(groupId, joined);
    }

    public static synchronized boolean isJoined(String groupId) {
        return Boolean.TRUE.equals(joinStatus.get(groupId));
    }
}
