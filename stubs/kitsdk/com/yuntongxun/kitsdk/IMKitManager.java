/* Stand-in for the IM UI kit's manager: opens the kit's plain stand-in screens. */
package com.yuntongxun.kitsdk;

import android.content.Intent;

import com.yuntongxun.kitsdk.ui.ECChattingActivity;
import com.yuntongxun.kitsdk.ui.group.GroupListActivity;

public class IMKitManager {
    private static boolean autoReceiveOfflineMsg;

    public static void setAutoReceiverOfflineMsg(boolean auto) {
        autoReceiveOfflineMsg = auto;
    }

    /** Opens the chat with contactId; the screen shows name and keeps what is typed. */
    public void startConversationActivity(String contactId, String name, String headUrl) {
        Intent intent = new Intent(ECDeviceKit.getContext(), ECChattingActivity.class);
        intent.putExtra(ECChattingActivity.RECIPIENTS, contactId);
        intent.putExtra(ECChattingActivity.CONTACT_USER, name);
        intent.putExtra(ECChattingActivity.HEAD_URL, headUrl);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ECDeviceKit.getContext().startActivity(intent);
    }

    /** Opens the list of the signed-in user's groups. */
    public void startGroupListActivity() {
        Intent intent = new Intent(ECDeviceKit.getContext(), GroupListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ECDeviceKit.getContext().startActivity(intent);
    }
}
