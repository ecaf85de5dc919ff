/*
 * Adds nothing to JsonHelper; it binds the shared cookie requests, file helpers and toast to an
 * Activity.
 */
package com.yuntongxun.kitsdk.ui.InviteFriendHelper;

import android.app.Activity;

import team.SJTU.Yanjiuseng.Helper.JsonHelper;

/**
 * 联系人、个人主页与朋友圈页面的网络请求
 */
public class ContactJsonHelper extends JsonHelper {

    public ContactJsonHelper(Activity activity) {
        super(activity);
    }
}
