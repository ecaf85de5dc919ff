/*
 * Robolectric tests for GroupQueryManager: they load groups into IMManager's store, issue queries
 * through queryCommand, run the main looper so posted callbacks fire, and check what the listeners
 * receive. The first test pages through the user's own groups and checks restart, end and bad-page
 * handling. The second pages one group's members and checks release.
 */
package com.yuntongxun.ecsdk.core.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.core.IMManager;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.platformtools.ECHandlerHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GroupQueryManagerTest {
    private final List<JSONObject> added = new ArrayList<JSONObject>();

    @After
    public void removeAddedGroups() {
        IMManager.groups().removeAll(added);
    }

    /** Pages of 50 follow the last id until a short page; the listener gets every page's groups, cached. */
    @Test
    public void ownGroupsArePagedByLastIdUntilAShortPage() throws Exception {
        IMManager.setUserId("13900000099");
        // Makes 120 groups, p1000 to p1119, each with the current user as its only member; the
        // pages run 50, 50, then a short page of 20 that ends paging.
        for (int i = 0; i < 120; i++) {
            JSONObject g = new JSONObject().put("groupId", "p" + (1000 + i)).put("name", "群" + i)
                    .put("permission", "NONE").put("members", new JSONArray().put("13900000099"));
            added.add(g);
            IMManager.groups().add(g);
        }
        final List<List<ECGroup>> answers = new ArrayList<List<ECGroup>>();
        final List<GroupQueryApi> finished = new ArrayList<GroupQueryApi>();
        GroupQueryManager manager = new GroupQueryManager(new IMManager(), new ECHandlerHelper(),
                new GroupQueryApi.QueryCallback() {
                    @Override
                    public void onQueryFinished(GroupQueryApi api) {
                        finished.add(api);
                    }
                });
        ECGroupManager.OnQueryOwnGroupsListener listener = new ECGroupManager.OnQueryOwnGroupsListener() {
            @Override
            public void onQueryOwnGroupsComplete(ECError error, List<ECGroup> groups) {
                assertEquals(200, error.errorCode);
                // A copy keeps each answer as it was when delivered.
                answers.add(new ArrayList<ECGroup>(groups));
            }
        };
        manager.queryCommand(GroupQueryApi.QUERY_OWN_GROUPS, null, listener);
        // Runs everything posted to the main looper, so all page callbacks have happened before
        // the asserts.
        ShadowLooper.idleMainLooper();

        List<ECGroup> last = answers.get(answers.size() - 1);
        assertEquals(120, last.size());
        assertEquals("p1000", last.get(0).getGroupId());
        // Index 50 is the first group of the second page, so order is kept across pages.
        assertEquals("p1050", last.get(50).getGroupId());
        assertEquals("p1119", last.get(119).getGroupId());
        // The finish callback receives the manager itself.
        assertEquals(manager, finished.get(0));

        // A new command starts again from the first page instead of appending to the cache.
        answers.clear();
        manager.queryCommand(GroupQueryApi.QUERY_OWN_GROUPS, null, listener);
        ShadowLooper.idleMainLooper();
        assertEquals(120, answers.get(answers.size() - 1).size());

        // No more pages: the cached result is delivered once, without asking the IM manager.
        answers.clear();
        // An empty page is accepted, returning true.
        assertEquals(true, manager.queryOwnGroups(200, "[]"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, answers.size());
        assertEquals(120, answers.get(0).size());

        // An unreadable page is refused and the cache is given with the error code.
        answers.clear();
        assertEquals(false, manager.queryOwnGroups(200, "not json"));
        ShadowLooper.idleMainLooper();
        assertEquals(120, answers.get(0).size());
    }

    /** Members of one group come in pages too, delivered once at the end, and release drops the listener and the cache. */
    @Test
    public void groupMembersArePagedAndReleaseForgetsThem() {
        IMManager.setUserId("13800000001");
        final List<Integer> sizes = new ArrayList<Integer>();
        // No finish callback is given here.
        GroupQueryManager manager = new GroupQueryManager(new IMManager(), new ECHandlerHelper(), null);
        manager.queryCommand(GroupQueryApi.QUERY_GROUP_MEMBERS, "g8001",
                new ECGroupManager.OnQueryGroupMembersListener() {
                    @Override
                    public void onQueryGroupMembersComplete(ECError error, List members) {
                        sizes.add(members.size());
                    }
                });
        ShadowLooper.idleMainLooper();
        // "[3]" means exactly one delivery, holding 3 members for g8001.
        assertEquals("[3]", sizes.toString());

        manager.release();
        // The test reads groupMembersListener directly, which works because the field is reachable
        // from this package.
        assertNull(manager.groupMembersListener);
    }
}
