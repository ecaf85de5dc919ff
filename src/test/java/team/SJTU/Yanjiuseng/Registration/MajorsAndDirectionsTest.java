/*
 * Runs the registration steps that follow account entry: choosing a major level by level, adding
 * research directions through pickers, and finishing, which creates the user on the back end.
 * Activities are built by Robolectric from the intents earlier screens started, and giveBack
 * returns a picker's result to the screen that asked for it. pickTwo drives the two-list pickers,
 * while picked builds the result intent that the direction list picker returns. The last test
 * feeds ResearchDomain its results directly through callOnActivityResult.
 */
package team.SJTU.Yanjiuseng.Registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import team.SJTU.Yanjiuseng.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** pick a major and a research direction; finishing creates the user and signs them in. */
public class MajorsAndDirectionsTest extends RegistrationTestBase {
    @Test
    public void finishingCreatesTheSignedInUser() throws Exception {
        // Seeds the account the finishing step sends in the accountInfo preferences; the register_
        // values are stored through the base's write.
        context().getSharedPreferences("accountInfo", 0).edit().putString("name", "xiaoming")
                .putString("phone", "13900000009").putString("pwd", "secret1").commit();
        write("register_nickName", "xiaoming");
        write("register_phoneNum", "13900000009");

        MajorChoosingActivity majors = Robolectric.setupActivity(MajorChoosingActivity.class);
        // Waits for both the content view and the first list's adapter, which appears once the
        // major levels have loaded.
        settleUntil(() -> shadowOf(majors).getContentView() != null && ((ListView)
                majors.findViewById(R.id.domain_lv)).getAdapter() != null);
        tapRow(majors, R.id.domain_lv, "工学");
        // Each section tab moves domain_lv to the next level, listed under the row picked before
        // it.
        tap(majors, R.id.section2);
        tapRow(majors, R.id.domain_lv, "计算机类");
        tap(majors, R.id.section3);
        tapRow(majors, R.id.domain_lv, "软件工程");
        // The chosen text lists the three levels picked, in order.
        assertEquals("已选：工学 计算机类 软件工程", text(majors, R.id.chosen_tv));
        tap(majors, R.id.nextBtn);

        ResearchDomain domain = Robolectric.buildActivity(ResearchDomain.class, next(majors)).setup().get();
        tap(domain, R.id.add_direction_rl);
        // The intent is kept so that giveBack can answer this exact request.
        Intent pick = next(domain);
        DirectionListActivity directions = Robolectric.buildActivity(DirectionListActivity.class, pick).setup().get();
        settleUntil(() -> ((ListView) directions.findViewById(R.id.domain_lv)).getAdapter() != null);
        tapRow(directions, R.id.domain_lv, "人工智能");
        tap(directions, R.id.section2);
        tapRow(directions, R.id.domain_lv, "自然语言处理");
        tap(directions, R.id.nextBtn);
        // The direction picked in the list activity is handed back to the research domain screen
        // as the result of its request.
        giveBack(directions, domain, pick);

        tap(domain, R.id.nextBtn);
        // Finishing waits on the back end, so the test waits for the next activity before reading
        // the server's user.
        settleUntil(() -> shadowOf(domain).peekNextStartedActivity() != null);
        assertEquals(MajorChoosingClosing.class.getName(), next(domain).getComponent().getClassName());
        assertEquals("[\"软件工程\"]", server.user("13900000009").getJSONArray("majors").toString());
        assertEquals("[\"自然语言处理\"]", server.user("13900000009").getJSONArray("directions").toString());
        // Signing in leaves a session cookie in the cookieStore preferences.
        assertTrue(context().getSharedPreferences("cookieStore", 0).getString("cookie", "").startsWith("JSESSIONID="));
    }

    /** The two-list pickers fill the same steps: the first two major levels, and a direction (once); saving no pick changes nothing. */
    @Test
    public void listPickersFillTheSameSteps() throws Exception {
        context().getSharedPreferences("accountInfo", 0).edit().putString("name", "xiaohong")
                .putString("phone", "13900000008").putString("pwd", "secret1").commit();
        MajorChoosingActivity majors = Robolectric.setupActivity(MajorChoosingActivity.class);
        settleUntil(() -> ((ListView) majors.findViewById(R.id.domain_lv)).getAdapter() != null);
        // An n of -1 opens and saves the picker without choosing any row, so the chosen text stays
        // at its bare prefix.
        pickTwo(majors, R.id.major_list_tv, MajorListActivity.class,
                R.id.major_father_list, R.id.major_children_list, -1, R.id.major_list_saveBtn);
        assertEquals("已选：", text(majors, R.id.chosen_tv));
        // Row 0 of both lists picks 工学 and 计算机类, filling the first two levels; the third is then
        // tapped in domain_lv.
        pickTwo(majors, R.id.major_list_tv, MajorListActivity.class,
                R.id.major_father_list, R.id.major_children_list, 0, R.id.major_list_saveBtn);
        assertEquals("已选：工学 计算机类", text(majors, R.id.chosen_tv));
        tapRow(majors, R.id.domain_lv, "软件工程");
        tap(majors, R.id.nextBtn);

        ResearchDomain domain = Robolectric.buildActivity(ResearchDomain.class, next(majors)).setup().get();
        pickTwo(domain, R.id.choosing_research_tv, ChoosingResearchDomainActivity.class,
                R.id.research_domain_father_list, R.id.research_domain_children_list, -1, R.id.choosing_res_domain_saveBtn);
        pickTwo(domain, R.id.choosing_research_tv, ChoosingResearchDomainActivity.class,
                R.id.research_domain_father_list, R.id.research_domain_children_list, 1, R.id.choosing_res_domain_saveBtn);
        // the same direction again is refused: the picker reads back the Chinese names saved for it
        pickTwo(domain, R.id.choosing_research_tv, ChoosingResearchDomainActivity.class,
                R.id.research_domain_father_list, R.id.research_domain_children_list, 1, R.id.choosing_res_domain_saveBtn);
        assertEquals("该关键词已被选择", toast());
        // The repeated pick is refused, so the list still holds a single direction.
        assertEquals(1, ((ListView) domain.findViewById(R.id.direction_lv)).getAdapter().getCount());
        tap(domain, R.id.nextBtn);
        // server.user returns null until finishing reaches the back end, so the wait is on that
        // record.
        settleUntil(() -> server.user("13900000008") != null);
        assertEquals("[\"软件工程\"]", server.user("13900000008").getJSONArray("majors").toString());
        // Row 1 of both direction lists gives 高分子材料.
        assertEquals("[\"高分子材料\"]", server.user("13900000008").getJSONArray("directions").toString());
    }

    /** After a direction is edited to another row's parent, both rows can be deleted. */
    @Test
    public void directionsEditedToOneParentAreDeleted() throws Exception {
        ResearchDomain domain = Robolectric.setupActivity(ResearchDomain.class);
        // Request code 1 adds a row with position -1, and code 2 edits the row at the given
        // position; editing row 0 to parent d2 matches the second row's parent.
        shadowOf(domain).callOnActivityResult(1, Activity.RESULT_OK, picked("d1", "d11", -1));
        shadowOf(domain).callOnActivityResult(1, Activity.RESULT_OK, picked("d2", "d21", -1));
        shadowOf(domain).callOnActivityResult(2, Activity.RESULT_OK, picked("d2", "d22", 0));
        ListView list = (ListView) domain.findViewById(R.id.direction_lv);
        // Row 0 is deleted twice. Each delete opens a confirm dialog whose positive button is
        // clicked, and the looper is idled so the removal takes effect before the next row is
        // built.
        for (int i = 0; i < 2; i++) {
            list.getAdapter().getView(0, null, list).findViewById(R.id.delete_tv).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0, list.getAdapter().getCount());
    }

    /** What the direction list picker gives back: a parent and a child id (here also their names) and the edited row. */
    private static Intent picked(String parent, String child, int position) {
        // The ids also serve as names, so the rows show d1, d2 and so on.
        return new Intent().putExtra("major4Id", parent).putExtra("major4Str", parent)
                .putExtra("major5Id", child).putExtra("major5Str", child).putExtra("position", position);
    }

    /** Opens a two-list picker from that entry, waits for its lists, takes row n of both lists (none for -1) and saves it back. */
    private void pickTwo(Activity from, int entry, Class<? extends Activity> picker, int fatherList, int childList,
            int n, int saveBtn) throws InterruptedException {
        tap(from, entry);
        Intent asked = next(from);
        Activity lists = Robolectric.buildActivity(picker, asked).setup().get();
        settleUntil(() -> ((ListView) lists.findViewById(fatherList)).getAdapter() != null);
        // For n < 0 the loop runs over an empty array and no row is clicked; otherwise row n is
        // clicked first in the parent list, then in the child list.
        for (int listId : n < 0 ? new int[0] : new int[] {fatherList, childList}) {
            ListView list = (ListView) lists.findViewById(listId);
            // The row view is built and passed in, with both position and id set to n.
            list.performItemClick(list.getAdapter().getView(n, null, list), n, n);
        }
        tap(lists, saveBtn);
        // The picker's result goes back to the screen that opened it, paired with the intent that
        // started the picker.
        giveBack(lists, from, asked);
    }
}
