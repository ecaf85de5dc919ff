/* Stand-in for the IM UI kit's conversation table: the unread counts of the chats the kit's store holds. */
package com.yuntongxun.kitsdk.db;

import com.yuntongxun.kitsdk.Conversations;

public class ConversationSqlManager {
    private static final ConversationSqlManager instance = new ConversationSqlManager();

    public static ConversationSqlManager getInstance() {
        return instance;
    }

    /** Unread messages of all conversations together. */
    public int qureyAllSessionUnreadCount() {
        int count = 0;
        for (Conversations.Conversation conversation : Conversations.all()) {
            count += conversation.unread;
        }
        return count;
    }
}
