/*
 * Stand-in for the IM kit's message store: the conversations of this run, in memory. Each holds the
 * contact's name, its messages in order and how many of them are unread; the chat screen adds to it
 * and other stand-ins (the conversation list, the unread counts) read it.
 */
package com.yuntongxun.kitsdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Conversations {
    /** One conversation: with whom, the messages as "me: text" or "name: text", unread count. */
    public static class Conversation {
        public final String contactId;
        public String name;
        public final List<String> messages = new ArrayList<String>();
        public int unread;

        Conversation(String contactId, String name) {
            this.contactId = contactId;
            this.name = name;
        }
    }

    private static final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();

    /** The conversation with contactId, made if there is none yet. */
    public static synchronized Conversation get(String contactId, String name) {
        Conversation conversation = conversations.get(contactId);
        if (conversation == null) {
            conversation = new Conversation(contactId, name);
            conversations.put(contactId, conversation);
        } else if (name != null) {
            conversation.name = name;
        }
        return conversation;
    }

    /** Adds a message: one the user sent, or one from the contact, which stays unread until opened. */
    public static synchronized void add(String contactId, String name, String text, boolean fromMe) {
        Conversation conversation = get(contactId, name);
        conversation.messages.add((fromMe ? "我" : conversation.name) + ": " + text);
        if (!fromMe) {
            conversation.unread++;
        }
        conversations.remove(contactId);
        conversations.put(contactId, conversation);
    }

    /** All conversations, the latest active last. */
    public static synchronized List<Conversation> all() {
        return new ArrayList<Conversation>(conversations.values());
    }

    /** Forgets every conversation (a new sign-in). */
    public static synchronized void clear() {
        conversations.clear();
    }
}
