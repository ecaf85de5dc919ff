/* Stand-in for the IM SDK's device entry point (the SDK is not served by any registry). */
package com.yuntongxun.ecsdk;

public class ECDevice {
    public enum ECConnectState { CONNECTING, CONNECT_SUCCESS, CONNECT_FAILED }

    private static final ECChatManager chatManager = new ECChatManager();
    private static final ECGroupManager groupManager = new ECGroupManager();

    public static ECChatManager getECChatManager() {
        return chatManager;
    }

    public static ECGroupManager getECGroupManager() {
        return groupManager;
    }
}
