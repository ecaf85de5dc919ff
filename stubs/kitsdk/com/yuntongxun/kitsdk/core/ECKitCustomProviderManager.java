/* Stand-in for the IM UI kit's registry of the app's custom providers; this app registers none. */
package com.yuntongxun.kitsdk.core;

import com.yuntongxun.kitsdk.custom.provider.conversation.ECCustomConversationListActionProvider;

public class ECKitCustomProviderManager {
    public static ECCustomConversationListActionProvider getCustomConversationAction() {
        return null;
    }
}
