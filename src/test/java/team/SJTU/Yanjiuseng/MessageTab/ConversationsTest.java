/*
 * Seeds one message in the chat kit's Conversations store before the messages tab opens. It then
 * checks that the conversation list shows the single-chat and group-chat entries, that the first
 * entry's unread tip is visible, and that clicking that entry starts the kit's conversation list
 * activity.
 */
package team.SJTU.Yanjiuseng.MessageTab;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.yuntongxun.kitsdk.Conversations;
import com.yuntongxun.kitsdk.ui.ECConversationListActivity;

import org.junit.Test;

import team.SJTU.Yanjiuseng.R;

public class ConversationsTest extends MessageTabTestBase {

    /** an unread message marks the chats entry, which opens the conversation list. */
    @Test
    public void unreadMessageMarksChatsEntry() throws Exception {
        // The store is reached through static calls, so it is cleared before the one conversation
        // is added.
        Conversations.clear();
        Conversations.add("13800000002", "李娜", "明天组会吗", false);
        openMessages("13800000001");
        ListView list = (ListView) activity.findViewById(R.id.conversation_lv);
        assertEquals("单聊 群聊", rows(activity.findViewById(R.id.layout_message), R.id.conversation_lv, R.id.conversation));
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.tipcnt_tv).getVisibility());

        list.performItemClick(null, 0, 0);
        // Robolectric records the started intent rather than running the activity; the intent's
        // component names the class that was asked for.
        assertEquals(ECConversationListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
