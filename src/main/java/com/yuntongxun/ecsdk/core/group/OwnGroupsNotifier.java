/*
 * Delivers the user's joined-groups result on the UI thread after GroupQueryManager posts it. It
 * converts the integer code into an ECError, calls the owner's own-groups listener, then reports
 * completion through the owner's callback.
 */
package com.yuntongxun.ecsdk.core.group;

import com.yuntongxun.ecsdk.platformtools.ErrorHelper;

import java.util.List;

/**
 * 回调用户已加入群组列表的结果.
 */
final class OwnGroupsNotifier implements Runnable {
    final int errorCode;
    final GroupQueryManager owner;
    final List groups;

    OwnGroupsNotifier(GroupQueryManager owner, int errorCode, List groups) {
        this.owner = owner;
        this.errorCode = errorCode;
        this.groups = groups;
    }

    @Override
    public final void run() {
        // The listener is read at run time, so a release() before this runs skips it.
        if (owner.ownGroupsListener != null) {
            owner.ownGroupsListener.onQueryOwnGroupsComplete(ErrorHelper.toError(this.errorCode), this.groups);
        }
        if (this.owner.callback != null) {
            this.owner.callback.onQueryFinished(owner);
        }
    }
}
