/*
 * Stand-in for the IM SDK's manager (the SDK is not served by any registry). The IM cloud's groups live
 * here in memory, seeded from im_groups.json (stubs/kitsdk); the group pages are answered from them.
 */
package com.yuntongxun.ecsdk.core;

import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.core.group.GroupQueryApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class IMManager {
    private static List<JSONObject> groups;
    private static String userId;

    /** The signed-in IM account, whose groups are "own groups". */
    public static void setUserId(String id) {
        userId = id;
    }

    public static String getUserId() {
        return userId;
    }

    public static synchronized List<JSONObject> groups() {
        if (groups == null) {
            groups = new ArrayList<JSONObject>();
            try (InputStream in = IMManager.class.getResourceAsStream("/im_groups.json")) {
                JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                for (int i = 0; i < array.length(); i++) {
                    groups.add(array.getJSONObject(i));
                }
            } catch (Exception e) {
                throw new IllegalStateException("im_groups.json", e);
            }
        }
        return groups;
    }

    public static synchronized JSONObject group(String groupId) {
        for (JSONObject g : groups()) {
            if (g.optString("groupId").equals(groupId)) {
                return g;
            }
        }
        return null;
    }

    public static synchronized boolean isMember(JSONObject group, String user) {
        JSONArray members = group.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            if (members.optString(i).equals(user)) {
                return true;
            }
        }
        return false;
    }

    public void queryOwnGroupsPage(String lastId, int limit, GroupQueryApi api) {
        JSONArray page = new JSONArray();
        boolean started = lastId == null;
        try {
            for (JSONObject g : new ArrayList<JSONObject>(groups())) {
                if (!isMember(g, userId)) {
                    continue;
                }
                if (!started) {
                    started = g.getString("groupId").equals(lastId);
                } else if (page.length() < limit) {
                    JSONObject item = new JSONObject();
                    for (String key : new String[]{"groupId", "name", "owner", "declare", "permission"}) {
                        item.put(key, g.opt(key));
                    }
                    page.put(item);
                }
            }
        } catch (JSONException e) {
            api.queryOwnGroups(171139, null);
            return;
        }
        api.queryOwnGroups(200, page.toString());
    }

    public void queryGroupMembersPage(String groupId, String lastId, int limit, GroupQueryApi api) {
        JSONObject g = group(groupId);
        if (g == null) {
            api.queryGroupMembers(ECGroupManager.GROUP_NOT_EXIST, groupId, null);
            return;
        }
        JSONArray members = g.optJSONArray("members");
        JSONArray page = new JSONArray();
        boolean started = lastId == null;
        try {
            for (int i = 0; i < members.length(); i++) {
                String account = members.getString(i);
                if (!started) {
                    started = account.equals(lastId);
                } else if (page.length() < limit) {
                    page.put(new JSONObject().put("voipAccount", account));
                }
            }
        } catch (JSONException e) {
            api.queryGroupMembers(171139, groupId, null);
            return;
        }
        api.queryGroupMembers(200, groupId, page.toString());
    }
}
