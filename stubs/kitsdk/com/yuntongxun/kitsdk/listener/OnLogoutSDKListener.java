/* Stand-in for the IM UI kit's logout listener. */
package com.yuntongxun.kitsdk.listener;

public interface OnLogoutSDKListener {
    void onLogout();
}
