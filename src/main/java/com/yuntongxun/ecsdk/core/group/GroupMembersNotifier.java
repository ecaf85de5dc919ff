/*
 * Delivers a group-member query result on the UI thread, posted by
 * GroupQueryManager.notifyGetResult. It turns the integer code into an ECError, passes it with the
 * member list to the owner's member listener, then reports completion to the owner's callback.
 */
package com.yuntongxun.ecsdk.core.group;

import com.yuntongxun.ecsdk.platformtools.ErrorHelper;

import java.util.List;

/**
 * 回调获取群组成员的结果.
 */
final class GroupMembersNotifier implements Runnable {
    final GroupQueryManager owner;
    final int errorCode;
    final List members;

    GroupMembersNotifier(GroupQueryManager owner, int errorCode, List members) {
        this.owner = owner;
        this.errorCode = errorCode;
        this.members = members;
    }

    @Override
    public final void run() {
        // The listener is read when the task runs, so after release() only the callback still
        // fires.
        if (owner.groupMembersListener != null) {
            owner.groupMembersListener.onQueryGroupMembersComplete(ErrorHelper.toError(this.errorCode), this.members);
        }
        if (this.owner.callback != null) {
            this.owner.callback.onQueryFinished(owner);
        }
    }
}
