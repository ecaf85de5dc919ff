/*
 * Shows a group's name, owner, ID and notice taken from intent extras, and sends a join request
 * when the apply button is pressed. onCreate fills the text views, then applyForGroup wires the
 * button to applyForGroupHelper, which calls the SDK group manager's joinGroup with a fixed
 * request message. On success the callback reads the local group record: a group that needs
 * authorization only gets a waiting toast, and any other group is marked joined locally and its
 * chat screen is opened.
 */
package com.yuntongxun.kitsdk.ui.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.kitsdk.db.GroupSqlManager;
import com.yuntongxun.kitsdk.ui.ECChattingActivity;

/**
 * provide a activity to apply for a group
 */

public class ApplyGroup extends Activity {

    private String groupName = "";
    private String groupOwner = "";
    private String groupID = "";

    private String groupDeclaration = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apply_group_activity);

        Intent intent = getIntent();
        groupName = intent.getStringExtra("groupName");
        groupOwner = intent.getStringExtra("groupOwner");
        groupID = intent.getStringExtra("groupID");
        groupDeclaration = intent.getStringExtra("groupDeclaration");

        Log.v("debug", "groupName " + groupName);
        Log.v("debug", "groupOwner " + groupOwner);
        Log.v("debug", "groupID " + groupID);
        Log.v("debug", "groupDeclaration " + groupDeclaration);

        TextView groupNameText = (TextView) findViewById(R.id.groupName);
        groupNameText.setText("群名字：" + groupName);
        TextView groupOwnerText = (TextView) findViewById(R.id.groupOwner);
        groupOwnerText.setText("群主：" + groupOwner);
        TextView groupIDText = (TextView) findViewById(R.id.groupID);
        groupIDText.setText("群组ID：" + groupID);
        TextView groupDeclareView = (TextView) findViewById(R.id.group_notice);
        // A missing groupDeclaration extra comes back as null, so a fixed "no notice yet" text is
        // shown instead of the string "null".
        if (groupDeclaration == null)
            groupDeclareView.setText("暂无群公告");
        else
            groupDeclareView.setText(groupDeclaration);

        // Only registers the click listener; no request is sent until the button is pressed.
        applyForGroup();

    }

    public void applyForGroup() {
        final Button applyButton = (Button) findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyForGroupHelper();
            }
        });
    }

    private void applyForGroupHelper() {
        // Reads the groupID field at click time, so it is the ID from the launching intent.
        String groupId = groupID;
        String declare = "申请加入群组";
        ECGroupManager groupManager = ECDevice.getECGroupManager();
        groupManager.joinGroup(groupId, declare, new ECGroupManager.OnJoinGroupListener() {
            @Override
            public void onJoinGroupComplete(ECError error, String groupId) {
                // Both 200 and ALREADY_MEMBER go on to read the local group record; any other code only
                // logs.
                if(200 == error.errorCode || ECGroupManager.ALREADY_MEMBER==error.errorCode) {
                    // The permission check uses the locally stored group record, not the server
                    // reply, so it depends on that record already being in the local database.
                    ECGroup mGroup = GroupSqlManager.getECGroup(groupId);
                    Log.v("debug", mGroup.getPermission().toString());
                    if (mGroup.getPermission() == ECGroup.Permission.NEED_AUTH) {
                            Toast.makeText(getApplicationContext(), "申请加入群组成功，请等待管理员审核",
                                Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), "群组 " + groupName + "已加入成功",
                                Toast.LENGTH_SHORT).show();
                        // The local join flag is set only on this branch, so a group that needs
                        // approval stays unjoined locally.
                        GroupSqlManager.updateJoinStatus(groupID, true);
                        Intent intent = new Intent(ApplyGroup.this, ECChattingActivity.class);
                        // The chat screen gets the group ID as its conversation target and the
                        // group name under contact_user.
                        intent.putExtra("com.yuntongxun.kitsdk.conversation.target", groupID); //个人或群组的ID
                        intent.putExtra("contact_user", groupName); //群的名称
                        startActivity(intent);
                    }

                }
                Log.e("ECSDK_Demo", "join group fail , errorCode=" + error.errorCode);
            }
        });
    }
}
