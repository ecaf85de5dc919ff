/*
 * Runs paged queries for the user's own groups or for one group's members, with one lazily built
 * task per type. queryCommand resets the task, stores the caller's listener and sends the first
 * page request through IMManager. queryOwnGroups and queryGroupMembers then feed each page into
 * the task and either ask for the next page or hand back the cached list. Every result goes
 * through notifyGetResult, which posts a notifier Runnable to the UI thread; that notifier calls
 * the listener and then callback.onQueryFinished. release() drops both tasks and both listeners.
 */
package com.yuntongxun.ecsdk.core.group;

import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.core.IMManager;
import com.yuntongxun.ecsdk.core.RequestListener;
import com.yuntongxun.ecsdk.core.log.LogUtil;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECGroupMember;
import com.yuntongxun.ecsdk.platformtools.ECHandlerHelper;

import java.util.List;

public class GroupQueryManager implements ECGroupManager.OnQueryGroupMembersListener, ECGroupManager.OnQueryOwnGroupsListener, GroupQueryApi {
    public static final String TAG = LogUtil.makeTag(GroupQueryManager.class);
    /**
     * Package-private so the notifiers can report completion; it is set only by the constructor
     * and is not cleared by release().
     */
    GroupQueryApi.QueryCallback callback;
    /**
     * Set by queryCommand and read by the notifiers when they run, not when they are posted.
     */
    ECGroupManager.OnQueryGroupMembersListener groupMembersListener;
    ECGroupManager.OnQueryOwnGroupsListener ownGroupsListener;
    private GroupQueryTask groupMembersQuery;
    private IMManager imManager;
    private ECHandlerHelper handler;
    private GroupQueryTask ownGroupsQuery;

    public GroupQueryManager(IMManager imManager, ECHandlerHelper handler, GroupQueryApi.QueryCallback callback) {
        this.imManager = imManager;
        this.handler = handler;
        this.callback = callback;
    }

    /**
     * Any type other than QUERY_OWN_GROUPS selects the member-list task, so the returned task is never null.
     * Each task is created on first use.
     */
    private GroupQueryTask getQuery(int requestType) {
        initQuery(requestType);
        if (requestType == QUERY_OWN_GROUPS) {
            return this.ownGroupsQuery;
        }
        return this.groupMembersQuery;
    }

    private void initQuery(int requestType) {
        if (requestType == QUERY_OWN_GROUPS) {
            if (this.ownGroupsQuery != null) {
                return;
            }
            this.ownGroupsQuery = new OwnGroupsQuery();
            return;
        }
        if (this.groupMembersQuery != null) {
            return;
        }
        this.groupMembersQuery = new GroupMembersQuery();
    }

    private void notifyGetResult(int requestType, int errorCode, List<ECGroup> groups, List<ECGroupMember> members) {
        LogUtil.d(TAG, "[notifyGetResult] notify result , error: " + errorCode + " ,requestType:" + requestType);
        // A type is only posted when its listener is set, so with no listener neither the listener
        // nor callback.onQueryFinished is reached.
        if ((this.ownGroupsListener != null) && (requestType == QUERY_OWN_GROUPS)) {
            ECHandlerHelper.postRunnOnUI(new OwnGroupsNotifier(this, errorCode, groups));
            return;
        }
        if ((this.groupMembersListener != null) && (requestType == QUERY_GROUP_MEMBERS)) {
            ECHandlerHelper.postRunnOnUI(new GroupMembersNotifier(this, errorCode, members));
        }
    }

    /**
     * Requests the next page; returns false and delivers the cached result when no request was sent.
     */
    private boolean postQueryPageRequest(int requestType, String groupId) {
        GroupQueryTask task = getQuery(requestType);
        String lastId;
        if (task == null) {
            lastId = null;
        } else {
            lastId = task.getLastId();
        }
        LogUtil.d(TAG, "[queryLastGroupId] local last requestId :" + lastId);
        boolean requestSent;
        // Without an IMManager no request is possible, so the cached list is returned instead.
        if (this.imManager != null) {
            initQuery(requestType);
            // Paging stops once the task reports no further pages, and the cache is dispatched
            // instead.
            if (getQuery(requestType).hasMore()) {
                if (requestType == QUERY_OWN_GROUPS) {
                    // This manager is passed in because it implements both listener interfaces
                    // named in its declaration.
                    this.imManager.queryOwnGroupsPage(lastId, GroupQueryTask.PAGE_SIZE, this);
                    LogUtil.d(TAG, "[postQueryPageRequest] sync groups by last groupid: %s ", new Object[]{lastId});
                    requestSent = true;
                } else if (requestType == QUERY_GROUP_MEMBERS) {
                    this.imManager.queryGroupMembersPage(groupId, lastId, GroupQueryTask.PAGE_SIZE, this);
                    LogUtil.d(TAG, "[postQueryPageRequest] sync group memberd by last groupid: %s  , requestid %s", new Object[]{groupId, lastId});
                    requestSent = true;
                } else {
                    LogUtil.e(TAG, "[postQueryPageRequest] request error , requestType: %d , requestId: %s" + requestType, new Object[]{lastId});
                    LogUtil.d(TAG, "[postQueryPageRequest] don't sync groups !");
                    requestSent = false;
                }
            } else {
                LogUtil.d(TAG, "[postQueryPageRequest] don't sync groups !");
                requestSent = false;
            }
        } else {
            LogUtil.d(TAG, "[postQueryPageRequest] don't sync groups !");
            requestSent = false;
        }
        if (requestSent) {
            return true;
        }
        LogUtil.d(TAG, "[queryCommandInner] get result from cache.");
        // Code 200 is the success value, the same one queryOwnGroups and queryGroupMembers test
        // for.
        dispatchCachedResult(requestType, 200);
        return false;
    }

    /**
     * The cached list is cast by type: QUERY_OWN_GROUPS yields groups and any other type yields members.
     */
    private void dispatchCachedResult(int requestType, int errorCode) {
        // After release() this builds a fresh task, so the list then comes from the new task.
        GroupQueryTask query = getQuery(requestType);
        List<?> list = query.getResults();
        if (requestType == QUERY_OWN_GROUPS) {
            notifyGetResult(requestType, errorCode, (List<ECGroup>) list, null);
        } else {
            notifyGetResult(requestType, errorCode, null, (List<ECGroupMember>) list);
        }
    }

    @Override
    public final void queryCommand(int requestType, String groupId, RequestListener listener) {
        try {
            // Reset happens before the listener is stored; an exception here is only printed, so
            // the first page request is still sent.
            getQuery(requestType).reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (requestType == QUERY_OWN_GROUPS) {
            // The listener must match the type, or the cast throws ClassCastException before any
            // request goes out.
            ownGroupsListener = (ECGroupManager.OnQueryOwnGroupsListener) listener;
            postQueryPageRequest(requestType, null);
            return;
        }
        if (requestType == QUERY_GROUP_MEMBERS) {
            groupMembersListener = (ECGroupManager.OnQueryGroupMembersListener) listener;
            postQueryPageRequest(requestType, groupId);
            return;
        }
        LogUtil.e(TAG, "[queryCommand] handle request error , requestType :" + requestType);
    }

    @Override
    public final boolean queryOwnGroups(int errorCode, String page) {
        // The task's answer decides whether paging goes on. For example, an accepted page with
        // code 200 requests the next page, while an accepted page with code 500 sends the cached
        // list with 500 and ends the query.
        boolean accepted = getQuery(QUERY_OWN_GROUPS).query(page);
        if ((!accepted) || (errorCode != 200)) {
            dispatchCachedResult(QUERY_OWN_GROUPS, errorCode);
        } else {
            postQueryPageRequest(QUERY_OWN_GROUPS, null);
        }
        // This returns whether the task accepted the page, even when errorCode signalled a
        // failure.
        return accepted;
    }

    @Override
    public final boolean queryGroupMembers(int errorCode, String groupId, String page) {
        boolean accepted = getQuery(QUERY_GROUP_MEMBERS).query(groupId, page);
        // This follows the same rule as queryOwnGroups, with groupId passed on as the group
        // whose members are queried.
        if ((!accepted) || (errorCode != 200)) {
            dispatchCachedResult(QUERY_GROUP_MEMBERS, errorCode);
        } else {
            postQueryPageRequest(QUERY_GROUP_MEMBERS, groupId);
        }
        return accepted;
    }

    @Override
    public void onQueryGroupMembersComplete(ECError error, List<ECGroupMember> members) {
        // Only the code is taken from the ECError; notifyGetResult then posts it to the member
        // listener.
        notifyGetResult(QUERY_GROUP_MEMBERS, error.errorCode, null, members);
    }

    @Override
    public void onQueryOwnGroupsComplete(ECError error, List<ECGroup> groups) {
        notifyGetResult(QUERY_OWN_GROUPS, error.errorCode, groups, null);
    }

    /**
     * Nulling the tasks makes the next getQuery build new ones. Notifiers already posted will
     * still call the callback, but they skip the cleared listeners.
     */
    @Override
    public final void release() {
        if (this.ownGroupsQuery != null) {
            this.ownGroupsQuery.release();
            this.ownGroupsQuery = null;
        }
        if (this.groupMembersQuery != null) {
            this.groupMembersQuery.release();
            this.groupMembersQuery = null;
        }
        this.ownGroupsListener = null;
        this.groupMembersListener = null;
    }
}
