package team.SJTU.Yanjiuseng.MessageTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import team.SJTU.Yanjiuseng.MessageTab.ContactsList.LayoutHelper.SortAdapter;
import team.SJTU.Yanjiuseng.MessageTab.ContactsList.LayoutHelper.SortModel;
import team.SJTU.Yanjiuseng.R;

public class ContactsTest extends MessageTabTestBase {

    /** Opens the messages tab's contacts of 张伟, who also has friend 安琪 and the remark 娜娜 for 李娜. */
    private void contacts() throws Exception {
        server.data.getJSONArray("users").put(new JSONObject().put("phone", "13800000005").put("pwd", "123456")
                .put("name", "安琪").put("nickname", "anqi").put("role", "博士生").put("workingPlace", "浙江大学")
                .put("directions", new JSONArray()).put("follows", new JSONArray().put("13800000001")));
        server.user("13800000001").getJSONArray("follows").put("13800000005");
        // the remark names as the start page writes them
        write("friend_remarkName", "13800000002 娜娜#13800000005 安琪#");
        write("myFollow_remarkName", "13800000002 娜娜#13800000003 王芳#13800000005 安琪#");
        write("followMe_remark", "13800000002 娜娜#13800000004 赵强#13800000005 安琪#");
        openMessages("13800000001");
        activity.findViewById(R.id.contacts_tab).performClick();
        // the first request of a run may start after settle() finds the back end quiet
        for (int i = 0; i < 50 && names().isEmpty(); i++) {
            settle();
        }
    }

    /** friends, follows and followers, each in pinyin order, switched from the list's top. */
    @Test
    public void listsAreSortedByPinyin() throws Exception {
        contacts();
        assertEquals("[A]安琪 [N]娜娜", names());
        // the empty list's placeholder row, handed back for a contact, shows the contact, and back
        ListView list = (ListView) activity.findViewById(R.id.contacts_lv);
        SortModel fake = new SortModel();
        fake.setIsFake(true);
        SortAdapter empty = new SortAdapter(activity, Arrays.asList(fake), null);
        View row = list.getAdapter().getView(0, empty.getView(0, null, list), list);
        assertEquals("安琪 " + View.VISIBLE, text(row, R.id.recom_Name) + " " + row.findViewById(R.id.layout_info).getVisibility());
        assertEquals(View.GONE, empty.getView(0, row, list).findViewById(R.id.layout_info).getVisibility());
        tap(R.id.myFocus_ll);
        assertEquals("[A]安琪 [N]娜娜 [W]王芳", names());
        tap(R.id.myFans_ll);
        assertEquals("[A]安琪 [N]娜娜 [Z]赵强", names());
    }

    /** following a follower from their page makes them a friend and one I follow. */
    @Test
    public void followFromContactPageChangesLists() throws Exception {
        contacts();
        tap(R.id.myFans_ll);
        ListView list = (ListView) activity.findViewById(R.id.contacts_lv);
        list.performItemClick(null, 2, 2);
        settle();
        View page = page(R.id.layout_message);
        assertEquals("赵强", text(page, R.id.recom_Name));
        Button follow = (Button) page.findViewById(R.id.focusBtn);
        assertEquals("关注", follow.getText().toString());
        follow.performClick();
        settle();
        assertEquals("取消关注", follow.getText().toString());
        assertTrue(server.user("13800000001").getJSONArray("follows").toString().contains("13800000004"));

        page.findViewById(R.id.backBtn).performClick();
        settle();
        tap(R.id.myFriends_ll);
        assertEquals("[A]安琪 [N]娜娜 [Z]赵强", names());
    }

    /** Taps a switch in the top section of the contact list's first row. */
    private void tap(int id) throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.contacts_lv);
        list.getAdapter().getView(0, null, list).findViewById(id).performClick();
        settle();
    }

    /** The rows as shown: the letter where a section starts, then the name. */
    private String names() {
        ListView list = (ListView) activity.findViewById(R.id.contacts_lv);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView letter = (TextView) row.findViewById(R.id.catalog);
            text.append(i == 0 ? "" : " ").append(letter.getVisibility() == View.VISIBLE ? "[" + letter.getText() + "]" : "")
                    .append(((TextView) row.findViewById(R.id.recom_Name)).getText());
        }
        return text.toString();
    }

    /** the follow button says 正在处理中 until the back end's reply comes. */
    @Test
    public void followButtonSaysProcessingUntilTheReply() throws Exception {
        contacts();
        tap(R.id.myFans_ll);
        ((ListView) activity.findViewById(R.id.contacts_lv)).performItemClick(null, 2, 2);
        settle();
        Button follow = (Button) page(R.id.layout_message).findViewById(R.id.focusBtn);
        follow.performClick();
        assertEquals("正在处理中", follow.getText().toString());
        settle();
        assertEquals("取消关注", follow.getText().toString());
    }
}
