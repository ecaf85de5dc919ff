/* Stand-in for the IM UI kit's conversation table: unread counts of the chats the IM stand-in holds. */
package com.yuntongxun.kitsdk.db;

import com.yuntongxun.kitsdk.ECDeviceKit;

import java.util.HashMap;
import java.util.Map;

public class ConversationSqlManager {
    private static final ConversationSqlManager instance = new ConversationSqlManager();
    /** Unread messages by receiver, then by sender. */
    private static final Map<String, Map<String, Integer>> unread = new HashMap<String, Map<String, Integer>>();

    public static ConversationSqlManager getInstance() {
        return instance;
    }

    /** A message from one user to another that the receiver has not read yet. */
    public static synchronized void received(String to, String from) {
        if (!unread.containsKey(to)) {
            unread.put(to, new HashMap<String, Integer>());
        }
        Integer count = unread.get(to).get(from);
        unread.get(to).put(from, count == null ? 1 : count + 1);
    }

    /** The user opened the chat with peer: its messages are read. */
    public static synchronized void read(String user, String peer) {
        if (unread.containsKey(user)) {
            unread.get(user).remove(peer);
        }
    }

    /** Unread messages of the signed-in user's chats, all together. */
    public synchronized int qureyAllSessionUnreadCount() {
        Map<String, Integer> mine = unread.get(ECDeviceKit.getUserId());
        int count = 0;
        for (int i : mine == null ? new java.util.ArrayList<Integer>() : mine.values()) {
            count += i;
        }
        return count;
    }
}
