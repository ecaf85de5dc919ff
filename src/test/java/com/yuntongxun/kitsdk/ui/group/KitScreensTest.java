/*
 * Checks kit screens that need no server, so the class runs on Robolectric directly rather than
 * through AppTestBase. It covers the conversation list's row text and title buttons, the settings
 * layout, and the research detail rows built from two space-separated strings. The conversation
 * store is filled through static Conversations calls, so that test clears it at its start and
 * again at its end, leaving nothing for other tests.
 */
package com.yuntongxun.kitsdk.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.yuntongxun.eckitsdk.R;
import com.yuntongxun.kitsdk.Conversations;
import com.yuntongxun.kitsdk.ui.ECConversationListActivity;
import com.yuntongxun.kitsdk.ui.PersonalInfo.FriendCircleModel.ResearchModel;
import com.yuntongxun.kitsdk.ui.PersonalInfo.ResearchDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KitScreensTest {
    @Test
    public void conversationListShowsChatsAndItsLeftButtonCloses() {
        Conversations.clear();
        Conversations.add("13800000002", "李娜", "明天组会", false);
        ECConversationListActivity activity = Robolectric.setupActivity(ECConversationListActivity.class);
        ListView list = (ListView) activity.findViewById(R.id.ccp_conversation_list);
        // A row puts the contact's name and a count in parentheses on its first line, and the
        // sender and the last message on its second line.
        assertEquals("李娜 (1)\n李娜: 明天组会", list.getItemAtPosition(0));

        activity.findViewById(R.id.btn_right).performClick(); // no custom action: nothing happens
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.btn_left).performClick();
        assertTrue(activity.isFinishing());
        Conversations.clear();
    }

    @Test
    public void settingsOpenWithTheirLayout() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // The content frame's first child is the inflated layout root, and the root's first child
        // carries the title 设置.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("设置", ((TextView) layout.getChildAt(0)).getText().toString());
    }

    /** A last direction without sub-directions (its part of childrenDirection empty) still gets its row. */
    @Test
    public void researchDetailListsADirectionWithoutSubDirections() {
        // The two directions, 机器学习 and 纳米材料, give two rows; the second row must be built even
        // though its part of childrenDirection is empty, and it keeps its name as getMajor4.
        ResearchDetailActivity activity = Robolectric.buildActivity(ResearchDetailActivity.class, new Intent()
                .putExtra("direction", "机器学习 纳米材料 ").putExtra("childrenDirection", "深度学习 ##")).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.direction_lv);
        assertEquals(2, list.getCount());
        assertEquals("纳米材料", ((ResearchModel) list.getItemAtPosition(1)).getMajor4());
    }
}
