/* Stand-in for the IM UI kit's chat screen: plain; shows whom the chat is with and keeps what is typed. */
package com.yuntongxun.kitsdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.kitsdk.Conversations;

public class ECChattingActivity extends Activity {
    public static final String RECIPIENTS = "com.yuntongxun.kitsdk.conversation.target";
    public static final String CONTACT_USER = "contact_user";
    public static final String HEAD_URL = "head_url";

    private Conversations.Conversation conversation;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kit_chatting);
        String contactId = getIntent().getStringExtra(RECIPIENTS);
        String name = getIntent().getStringExtra(CONTACT_USER);
        conversation = Conversations.get(contactId, TextUtils.isEmpty(name) ? contactId : name);
        conversation.unread = 0;
        ((TextView) findViewById(R.id.chat_title)).setText(conversation.name);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, conversation.messages);
        ((ListView) findViewById(R.id.chat_messages)).setAdapter(adapter);
        findViewById(R.id.chat_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText input = (EditText) findViewById(R.id.chat_input);
                String text = input.getText().toString();
                if (text.trim().length() > 0) {
                    Conversations.add(conversation.contactId, conversation.name, text, true);
                    input.setText("");
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
