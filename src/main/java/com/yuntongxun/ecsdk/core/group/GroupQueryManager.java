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
    GroupQueryApi.QueryCallback callback;
    ECGroupManager.OnQueryGroupMembersListener groupMembersListener;
    ECGroupManager.OnQueryOwnGroupsListener ownGroupsListener;
    private GroupQueryTask groupMembersQuery;
    private IMManager imManager;
    private ECHandlerHelper handler;
    private GroupQueryTask ownGroupsQuery;

    public GroupQueryManager(IMManager paramIMManager, ECHandlerHelper paramECHandlerHelper, GroupQueryApi.QueryCallback paramQueryCallback) {
        this.imManager = paramIMManager;
        this.handler = paramECHandlerHelper;
        this.callback = paramQueryCallback;
    }

    /**
     * Any type other than 26 selects the member-list task, so the returned task is never null.
     * Each task is created on first use.
     */
    private GroupQueryTask getQuery(int paramInt) {
        initQuery(paramInt);
        GroupQueryTask localGroupQueryTask;
        if (paramInt == 26) {
            localGroupQueryTask = this.ownGroupsQuery;
        } else {
            localGroupQueryTask = this.groupMembersQuery;
        }
        return localGroupQueryTask;
    }

    /**
     * Each task is created once. Later calls keep the existing task and its paging state until
     * release() clears it.
     */
    private void initQuery(int paramInt) {
        if (paramInt == 26) {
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

    /**
     * A result is delivered only when the listener for that request type is set; otherwise it is
     * dropped. Listeners are invoked on the UI thread.
     */
    private void notifyGetResult(int paramInt1, int paramInt2, List<ECGroup> paramList, List<ECGroupMember> paramList1) {
        LogUtil.d(TAG, "[notifyGetResult] notify result , error: " + paramInt2 + " ,requestType:" + paramInt1);
        if ((this.ownGroupsListener != null) && (paramInt1 == 26)) {
            ECHandlerHelper.postRunnOnUI(new OwnGroupsNotifier(this, paramInt2, paramList));
            return;
        }
        if ((this.groupMembersListener != null) && (paramInt1 == 27)) {
            ECHandlerHelper.postRunnOnUI(new GroupMembersNotifier(this, paramInt2, paramList1));
        }
    }

    /**
     * Requests the next page; returns false and delivers the cached result when no request was sent.
     */
    private boolean postQueryPageRequest(int paramInt, String paramString) {
        GroupQueryTask localGroupQueryTask = getQuery(paramInt);
        String lastGroupId;
        if (localGroupQueryTask == null) {
            lastGroupId = null;
        } else {
            lastGroupId = localGroupQueryTask.getLastGroupId();
        }
        LogUtil.d(TAG, "[queryLastGroupId] local last requestId :" + lastGroupId);
        boolean bool;
        // The cursor is the last id held by the task, and null asks for the first page. Each page
        // holds up to 50 entries.
        if (this.imManager != null) {
            initQuery(paramInt);
            if (getQuery(paramInt).hasMore()) {
                if (paramInt == 26) {
                    this.imManager.queryOwnGroupsPage(lastGroupId, 50, this);
                    LogUtil.d(TAG, "[postQueryPageRequest] sync groups by last groupid: %s ", new Object[]{lastGroupId});
                    bool = true;
                } else if (paramInt == 27) {
                    this.imManager.queryGroupMembersPage(paramString, lastGroupId, 50, this);
                    LogUtil.d(TAG, "[postQueryPageRequest] sync group memberd by last groupid: %s  , requestid %s", new Object[]{paramString, lastGroupId});
                    bool = true;
                } else {
                    LogUtil.e(TAG, "[postQueryPageRequest] request error , requestType: %d , requestId: %s" + paramInt, new Object[]{lastGroupId});
                    LogUtil.d(TAG, "[postQueryPageRequest] don't sync groups !");
                    bool = false;
                }
            } else {
                LogUtil.d(TAG, "[postQueryPageRequest] don't sync groups !");
                bool = false;
            }
        } else {
            LogUtil.d(TAG, "[postQueryPageRequest] don't sync groups !");
            bool = false;
        }
        // When no request went out (no IMManager, no more pages, or an unknown type), the results
        // cached so far are delivered with code 200.
        if (bool) {
            return true;
        }
        LogUtil.d(TAG, "[queryCommandInner] get result from cache.");
        dispatchCachedResult(paramInt, 200);
        return false;
    }

    /**
     * The cached list is cast by type: 26 yields groups and any other type yields members.
     */
    private void dispatchCachedResult(int requestType, int errorCode) {
        GroupQueryTask query = getQuery(requestType);
        List<?> list = query.getResults();
        if (requestType == 26) {
            notifyGetResult(requestType, errorCode, (List<ECGroup>) list, null);
        } else {
            notifyGetResult(requestType, errorCode, null, (List<ECGroupMember>) list);
        }
    }

    @Override
    public final void queryCommand(int paramInt, String paramString, RequestListener paramListener) {
        // Resetting first makes every command start from the first page. A failure here is only
        // printed, and the request still proceeds.
        try {
            GroupQueryTask localGroupQueryTask = getQuery(paramInt);
            localGroupQueryTask.reset();
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        // The listener is stored before the request so the reply can reach it. It must implement
        // the interface for its type, or the cast throws.
        if (paramInt == 26) {
            ownGroupsListener = (ECGroupManager.OnQueryOwnGroupsListener) paramListener;
            postQueryPageRequest(paramInt, null);
            return;
        }
        if (paramInt == 27) {
            groupMembersListener = (ECGroupManager.OnQueryGroupMembersListener) paramListener;
            postQueryPageRequest(paramInt, paramString);
            return;
        }
        LogUtil.e(TAG, "[queryCommand] handle request error , requestType :" + paramInt);
    }

    @Override
    public final boolean queryOwnGroups(int paramInt, String paramString) {
        GroupQueryTask localGroupQueryTask = getQuery(26);
        boolean bool = localGroupQueryTask.query(paramString);
        // Evaluation short-circuits. The next page is requested only when the task accepted the
        // reply and the code is 200. Otherwise the cached results are delivered with the given
        // code.
        if ((!bool) || (paramInt != 200)) {
            dispatchCachedResult(26, paramInt);
        } else {
            postQueryPageRequest(26, null);
        }
        return bool;
    }

    @Override
    public final boolean queryGroupMembers(int paramInt, String paramString1, String paramString2) {
        GroupQueryTask localGroupQueryTask = getQuery(27);
        boolean bool = localGroupQueryTask.query(paramString1, paramString2);
        // This follows the same rule as queryOwnGroups, with paramString1 passed on as the group
        // whose members are queried.
        if ((!bool) || (paramInt != 200)) {
            dispatchCachedResult(27, paramInt);
        } else {
            postQueryPageRequest(27, paramString1);
        }
        return bool;
    }

    @Override
    public void onQueryGroupMembersComplete(ECError error, List<ECGroupMember> members) {
        // error must not be null, and its code is forwarded unchanged.
        notifyGetResult(27, error.errorCode, null, members);
    }

    @Override
    public void onQueryOwnGroupsComplete(ECError error, List<ECGroup> groups) {
        notifyGetResult(26, error.errorCode, groups, null);
    }

    @Override
    public final void release() {
        // After this call, both tasks are rebuilt empty on next use. Results are not delivered
        // until queryCommand sets a listener again.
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
