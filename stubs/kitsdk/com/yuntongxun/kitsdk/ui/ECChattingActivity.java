/* Stand-in for the IM UI kit's chat screen: plain; shows whom the chat is with and keeps what is typed. */
package com.yuntongxun.kitsdk.ui;

import android.app.Activity;

public class ECChattingActivity extends Activity {
    public static final String RECIPIENTS = "com.yuntongxun.kitsdk.conversation.target";
    public static final String CONTACT_USER = "contact_user";
    public static final String HEAD_URL = "head_url";
}
