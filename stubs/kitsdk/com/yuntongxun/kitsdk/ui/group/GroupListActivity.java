/* Stand-in for the IM UI kit's group list: plain; lists the signed-in user's groups; a group opens its chat. */
package com.yuntongxun.kitsdk.ui.group;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.ecsdk.ECDevice;
import com.yuntongxun.ecsdk.ECError;
import com.yuntongxun.ecsdk.ECGroupManager;
import com.yuntongxun.ecsdk.im.ECGroup;
import com.yuntongxun.kitsdk.ECDeviceKit;

import java.util.ArrayList;
import java.util.List;

public class GroupListActivity extends Activity implements ECGroupManager.OnQueryOwnGroupsListener {
    private final List<ECGroup> groups = new ArrayList<ECGroup>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setId(R.id.group_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ECGroup group = groups.get(position);
                ECDeviceKit.getIMKitManager().startConversationActivity(group.getGroupId(), group.getName(), "");
            }
        });
        setContentView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ECDevice.getECGroupManager().queryOwnGroups(this);
    }

    @Override
    public void onQueryOwnGroupsComplete(ECError error, List<ECGroup> result) {
        if (error.errorCode != 200 || result == null) {
            return;
        }
        groups.clear();
        groups.addAll(result);
        adapter.clear();
        for (ECGroup group : groups) {
            adapter.add(group.getName());
        }
    }
}
