/* Stand-in for the IM UI kit's init listener. */
package com.yuntongxun.kitsdk.listener;

public interface OnInitSDKListener {
    void onInitialized();

    void onError(Exception e);
}
