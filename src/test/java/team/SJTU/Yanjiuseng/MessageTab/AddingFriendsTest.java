/*
 * Drives the adding-friends screen of the messages tab through view clicks and checks two
 * searches: one by a research direction chosen with the two number pickers, and one by a name that
 * matches nobody. Both tests start from addingFriends, which signs in through the base's
 * openMessages, clicks the adding-friends entry in the first contacts row and returns the view of
 * the fragment in the message container. settle() is called after each step that starts work,
 * before anything is read.
 */
package team.SJTU.Yanjiuseng.MessageTab;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import org.junit.Test;

import team.SJTU.Yanjiuseng.R;

public class AddingFriendsTest extends MessageTabTestBase {

    /** 王芳 opens adding friends from the top of her contacts. */
    private View addingFriends() throws Exception {
        openMessages("13800000003");
        activity.findViewById(R.id.contacts_tab).performClick();
        ListView contacts = (ListView) activity.findViewById(R.id.contacts_lv);
        // Row 0 is built fresh with a null convert view; its top section holds the adding-friends
        // entry, and clicking it puts the page in the message container that is read next.
        contacts.getAdapter().getView(0, null, contacts).findViewById(R.id.addingFriend_ll).performClick();
        settle();
        return page(R.id.layout_message);
    }

    /** a search by research direction lists the users who have it. */
    @Test
    public void searchByDirectionFindsUsersSharingIt() throws Exception {
        View adding = addingFriends();
        adding.findViewById(R.id.searching_direction).performClick();
        settle();
        View search = page(R.id.layout_addingFriends);
        // Major and subject are each opened and confirmed with OKBtn without moving a picker, so
        // each keeps the value its pickers show first.
        search.findViewById(R.id.major_rl).performClick();
        search.findViewById(R.id.OKBtn).performClick();
        search.findViewById(R.id.subject_rl).performClick();
        search.findViewById(R.id.OKBtn).performClick();
        search.findViewById(R.id.direction_rl).performClick();
        settle();
        NumberPicker left = (NumberPicker) search.findViewById(R.id.leftPicker);
        NumberPicker right = (NumberPicker) search.findViewById(R.id.rightPicker);
        // The left picker opens on 人工智能; setting the right picker to index 1 picks 计算机视觉, as the
        // direction text then confirms.
        assertEquals("人工智能", left.getDisplayedValues()[left.getValue()]);
        right.setValue(1);
        search.findViewById(R.id.OKBtn).performClick();
        assertEquals("人工智能 计算机视觉", text(search, R.id.direction_tv));
        search.findViewById(R.id.finishBtn).performClick();
        settle();
        // The result rows' names, joined by spaces, are the users who share the chosen direction.
        assertEquals("张伟 赵强", rows(adding, R.id.searching_result_list, R.id.recom_Name));
    }

    /** A name that nobody has shows that no one was found. */
    @Test
    public void searchFindingNobodySaysSo() throws Exception {
        View adding = addingFriends();
        ((EditText) adding.findViewById(R.id.et_searching_name_phone)).setText("欧阳");
        // The search button sends the typed name; with no match, the no-contact panel shows and
        // the result list is hidden.
        adding.findViewById(R.id.search_btn).performClick();
        settle();
        assertEquals(View.VISIBLE, adding.findViewById(R.id.rl_nocontact).getVisibility());
        assertEquals(View.GONE, adding.findViewById(R.id.searching_result_list).getVisibility());
    }
}
