/* Stand-in for the IM SDK's group manager: the listeners the project's group code implements. */
package com.yuntongxun.ecsdk;

import com.yuntongxun.ecsdk.core.RequestListener;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.ecsdk.im.ECGroupMember;

import java.util.List;

public class ECGroupManager {
    public interface OnQueryOwnGroupsListener extends RequestListener {
        void onQueryOwnGroupsComplete(ECError error, List<ECGroup> groups);
    }

    public interface OnQueryGroupMembersListener extends RequestListener {
        void onQueryGroupMembersComplete(ECError error, List<ECGroupMember> members);
    }
}
