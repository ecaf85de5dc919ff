/*
 * Stand-in for the IM UI kit's conversation list: plain; lists the chats of the kit's message store
 * (Conversations) that hold messages, latest first, with the last message; one opens its chat.
 */
package com.yuntongxun.kitsdk.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.yuntongxun.kitsdk.Conversations;
import com.yuntongxun.kitsdk.ECDeviceKit;

import java.util.ArrayList;
import java.util.List;

public class ConversationListFragment extends Fragment {
    public interface OnUpdateMsgUnreadCountsListener {
        void OnUpdateMsgUnreadCounts();
    }

    private final List<Conversations.Conversation> shown = new ArrayList<Conversations.Conversation>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversations.Conversation conversation = shown.get(position);
                ECDeviceKit.getIMKitManager().startConversationActivity(conversation.contactId, conversation.name, "");
            }
        });
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        shown.clear();
        adapter.clear();
        for (Conversations.Conversation conversation : Conversations.all()) {
            if (!conversation.messages.isEmpty()) {
                shown.add(0, conversation);
                adapter.insert(conversation.name + (conversation.unread > 0 ? " (" + conversation.unread + ")" : "")
                        + "\n" + conversation.messages.get(conversation.messages.size() - 1), 0);
            }
        }
        if (getActivity() instanceof OnUpdateMsgUnreadCountsListener) {
            ((OnUpdateMsgUnreadCountsListener) getActivity()).OnUpdateMsgUnreadCounts();
        }
    }
}
