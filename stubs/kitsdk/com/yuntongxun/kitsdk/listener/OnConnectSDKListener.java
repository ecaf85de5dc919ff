/* Stand-in for the IM UI kit's connection listener. */
package com.yuntongxun.kitsdk.listener;

import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;

public interface OnConnectSDKListener {
    void onConnect();

    void onDisconnect(ECError error);

    void onConnectState(ECDevice.ECConnectState state, ECError error);
}
