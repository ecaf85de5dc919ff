/* Stand-in for the IM UI kit's registry of the app's custom providers; none is registered in this app. */
package com.yuntongxun.kitsdk.core;

import com.yuntongxun.kitsdk.custom.provider.conversation.ECCustomConversationListActionProvider;

public class ECKitCustomProviderManager {
    private static ECCustomConversationListActionProvider conversationAction;

    public static ECCustomConversationListActionProvider getCustomConversationAction() {
        return conversationAction;
    }
}
