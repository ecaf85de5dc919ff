/*
 * Stand-in for the IM UI kit's entry point (the kit is not served by any registry): plain, in memory, no
 * network. Init and login answer through their listeners on the main thread, CONNECT_SUCCESS for any user;
 * logout and unInitial reset. The chats kept (Conversations) are the account's: another account signing in
 * starts without them.
 */
package com.yuntongxun.kitsdk;

import android.content.Context;

import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.core.IMManager;
import com.yuntongxun.ecsdk.platformtools.ECHandlerHelper;
import com.yuntongxun.kitsdk.beans.ECAuthParameters;
import com.yuntongxun.kitsdk.listener.OnConnectSDKListener;
import com.yuntongxun.kitsdk.listener.OnInitSDKListener;
import com.yuntongxun.kitsdk.listener.OnLogoutSDKListener;

public class ECDeviceKit {
    private static Context context;
    private static IMKitManager kitManager;
    private static String lastUserId;

    public static void init(String userId, String userName, Context ctx, final OnInitSDKListener listener) {
        context = ctx.getApplicationContext();
        ECHandlerHelper.postRunnOnUI(new Runnable() {
            @Override
            public void run() {
                listener.onInitialized();
            }
        });
    }

    public static void login(ECAuthParameters parameters, final OnConnectSDKListener listener) {
        if (!parameters.getUserId().equals(lastUserId)) {
            Conversations.clear();
        }
        lastUserId = parameters.getUserId();
        IMManager.setUserId(parameters.getUserId());
        ECHandlerHelper.postRunnOnUI(new Runnable() {
            @Override
            public void run() {
                listener.onConnect();
                listener.onConnectState(ECDevice.ECConnectState.CONNECT_SUCCESS, new ECError(200));
            }
        });
    }

    public static void logout(final OnLogoutSDKListener listener) {
        IMManager.setUserId(null);
        ECHandlerHelper.postRunnOnUI(new Runnable() {
            @Override
            public void run() {
                listener.onLogout();
            }
        });
    }

    public static void unInitial() {
        kitManager = null;
    }

    /** The signed-in IM account, or null. */
    public static String getUserId() {
        return IMManager.getUserId();
    }

    public static Context getContext() {
        return context;
    }

    public static IMKitManager getIMKitManager() {
        if (kitManager == null) {
            kitManager = new IMKitManager();
        }
        return kitManager;
    }
}
