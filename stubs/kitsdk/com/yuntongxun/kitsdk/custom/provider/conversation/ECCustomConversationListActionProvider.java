/* Stand-in for the IM UI kit's hook for the conversation list's right top button. */
package com.yuntongxun.kitsdk.custom.provider.conversation;

import android.content.Context;

public interface ECCustomConversationListActionProvider {
    void onCustomConversationListRightavigationBarClick(Context context);
}
