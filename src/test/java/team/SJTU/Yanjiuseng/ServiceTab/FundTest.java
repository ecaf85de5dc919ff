/*
 * Exercises the fund search screens against the local back end. A search screen collects a
 * keyword, year, major or place, and the pickers' results are handed back by hand with
 * receiveResult. The search helper then opens the result screen from the Intent the search button
 * started. Result rows are read back as space-joined strings by rows and checks, so one match
 * reads as its text plus a trailing space. The last test claims a fund and then asks the back end
 * directly for the user's fund list, using the saved session cookie.
 */
package team.SJTU.Yanjiuseng.ServiceTab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import team.SJTU.Yanjiuseng.AppTestBase;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircle;
import team.SJTU.Yanjiuseng.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FundTest extends AppTestBase {

    @Test
    public void theServiceTabSearchesByKeywordAndYearListingJustTheMatchingFunds() throws Exception {
        signIn("13800000001", "123456");
        AcademicCircle main = Robolectric.buildActivity(AcademicCircle.class).setup().get();
        // The search screen is reached from the main screen's service tab, whose domain button
        // starts it.
        main.findViewById(R.id.tab_service).performClick();
        settle();
        main.findViewById(R.id.btn_domain).performClick();
        FoundationSearch search = Robolectric.buildActivity(FoundationSearch.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) search.findViewById(R.id.foundation_keyword_et)).setText("深度学习");
        search.findViewById(R.id.year_layout).performClick();
        Intent yearIntent = shadowOf(search).getNextStartedActivity();
        FoundationYearSearch years = Robolectric.buildActivity(FoundationYearSearch.class, yearIntent).setup().get();
        ListView yearList = (ListView) years.findViewById(R.id.year_list);
        yearList.getAdapter().getView(1, null, yearList).performClick(); // 2017, 2016, ...
        years.findViewById(R.id.nextBtn).performClick();
        // The picker's result Intent is delivered to the search screen with the original request,
        // as the system would after the picker finishes.
        shadowOf(search).receiveResult(yearIntent, Activity.RESULT_OK, shadowOf(years).getResultIntent());
        assertEquals("2016", ((TextView) search.findViewById(R.id.year_btn)).getText().toString());

        FoundationSearchResult result = search(search);
        ListView list = (ListView) result.findViewById(R.id.result_lv);
        // Only one fund matches both 深度学习 and 2016.
        assertEquals("基于深度学习的图像识别研究 ", rows(list, R.id.project_name_tv));
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_ll).performClick();
        // Clicking a row passes that fund's id to the started screen as the fundId extra.
        assertEquals("1", shadowOf(result).getNextStartedActivity().getStringExtra("fundId"));
    }

    @Test
    public void aMajorPickedInTheTwoLevelListFindsTheFundsOfEveryMajorBelowIt() throws Exception {
        signIn("13800000001", "123456");
        FoundationSearch search = Robolectric.buildActivity(FoundationSearch.class).setup().get();
        search.findViewById(R.id.major_layout).performClick();
        Intent majorIntent = shadowOf(search).getNextStartedActivity();
        Foundation_Major_Search majors = Robolectric.buildActivity(Foundation_Major_Search.class, majorIntent).setup().get();
        settle();
        ListView majorList = (ListView) majors.findViewById(R.id.major_lv);
        majorList.getAdapter().getView(0, null, majorList).performClick(); // 工学
        majors.findViewById(R.id.section2).performClick();
        majorList.getAdapter().getView(0, null, majorList).performClick(); // 计算机类, then 工学 picked anew
        majors.findViewById(R.id.section1).performClick();
        // Returning to the first level and picking 工学 once more comes before the final
        // second-level pick.
        majorList.getAdapter().getView(0, null, majorList).performClick();
        majors.findViewById(R.id.section2).performClick();
        majorList.getAdapter().getView(1, null, majorList).performClick(); // 材料类
        // Row 0, 计算机类, shows the unchecked icon and row 1, 材料类, the checked one, so the later pick
        // replaced the earlier.
        assertEquals("check_false check_true ", checks(majorList));
        majors.findViewById(R.id.nextBtn).performClick();
        shadowOf(search).receiveResult(majorIntent, Activity.RESULT_OK, shadowOf(majors).getResultIntent());
        // The button shows the first-level and second-level names separated by a space.
        assertEquals("工学 材料类", ((TextView) search.findViewById(R.id.major_btn)).getText().toString());

        // Three fund holders come back for 工学 材料类.
        assertEquals("王芳 赵强 刘洋 ", rows((ListView) search(search).findViewById(R.id.result_lv), R.id.person_name_tv));
    }

    @Test
    public void aSearchMatchingNothingShowsTheEmptyResult() throws Exception {
        signIn("13800000001", "123456");
        FoundationSearch search = Robolectric.buildActivity(FoundationSearch.class).setup().get();
        ((EditText) search.findViewById(R.id.foundation_keyword_et)).setText("纳米材料");
        ((EditText) search.findViewById(R.id.place_et)).setText("复旦大学");
        FoundationSearchResult result = search(search);
        // With no match the list is GONE and the message is shown in its place.
        assertEquals(View.GONE, result.findViewById(R.id.result_lv).getVisibility());
        TextView empty = (TextView) result.findViewById(R.id.no_result_tv);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("没有找到符合条件的基金", empty.getText().toString());
    }

    /** Typed text goes to the back end whole: unencoded, "&" cut the keyword (and a space froze the screen). */
    @Test
    public void theTypedKeywordIsSearchedWhole() throws Exception {
        signIn("13800000001", "123456");
        FoundationSearch search = Robolectric.buildActivity(FoundationSearch.class).setup().get();
        ((EditText) search.findViewById(R.id.foundation_keyword_et)).setText("纳米材料&图像");
        FoundationSearchResult result = search(search);
        // Expects the empty result for the full string, "&" included.
        assertEquals(View.VISIBLE, result.findViewById(R.id.no_result_tv).getVisibility());
    }

    @Test
    public void aClaimIsRecordedAndListedAsTheUsersFund() throws Exception {
        signIn("13800000003", "123456");
        // Opens the detail of fund 3 directly, with fromWhere given as "1".
        Intent intent = new Intent().putExtra("fundId", "3").putExtra("fromWhere", "1");
        SpecificFoundation detail = Robolectric.buildActivity(SpecificFoundation.class, intent).setup().get();
        settle();
        assertEquals("纳米复合材料的制备与性能研究", ((TextView) detail.findViewById(R.id.project_name)).getText().toString());
        assertEquals("清华大学", ((TextView) detail.findViewById(R.id.place)).getText().toString());

        detail.findViewById(R.id.claimBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("认领成功", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString());
        // A successful claim closes the detail screen.
        assertTrue(detail.isFinishing());
        assertEquals("[\"3\"]", server.user("13800000003").getJSONArray("claimedFunds").toString());

        // Calls getMyFundList on the local back end at port 18080 with the cookie the app saved
        // under cookieStore, so the request carries the app's session.
        HttpURLConnection mine = (HttpURLConnection) new URL("http://localhost:18080/appcontroller/getMyFundList").openConnection();
        mine.setRequestProperty("Cookie", context().getSharedPreferences("cookieStore", 0).getString("cookie", ""));
        // The \A delimiter makes next() return the whole body as one token.
        String answer = new Scanner(mine.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals("{\"returnType\":\"success\",\"data\":[{\"id\":\"3\",\"person\":\"王芳\",\"projectName\":\"纳米复合材料的制备与性能研究\"}]}",
                answer);
    }

    /** Presses the search button and opens the result screen it starts. */
    private FoundationSearchResult search(FoundationSearch search) throws Exception {
        search.findViewById(R.id.advanceSearch).performClick();
        FoundationSearchResult result = Robolectric.buildActivity(FoundationSearchResult.class,
                shadowOf(search).getNextStartedActivity()).setup().get();
        // Settles after building so the results are in before the rows are read.
        settle();
        return result;
    }

    /** The check icon of every row, each followed by a space. */
    private static String checks(ListView list) {
        String names = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ImageView cb = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.cb);
            // Names the drawable by the resource it was created from, such as check_true.
            names += list.getResources().getResourceEntryName(shadowOf(cb.getDrawable()).getCreatedFromResId()) + " ";
        }
        return names;
    }

    /** The text of one view of every row, each followed by a space. */
    private static String rows(ListView list, int id) {
        String text = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text += ((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText() + " ";
        }
        return text;
    }
}
