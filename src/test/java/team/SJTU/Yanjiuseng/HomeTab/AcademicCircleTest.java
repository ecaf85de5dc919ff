/*
 * Checks the main screen's bottom tab bar after a sign-in. All four tabs must show their labels in
 * order, home must start selected, and each tap must select only the tapped tab while the content
 * area stays on screen.
 */
package team.SJTU.Yanjiuseng.HomeTab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import team.SJTU.Yanjiuseng.AppTestBase;
import team.SJTU.Yanjiuseng.R;

public class AcademicCircleTest extends AppTestBase {
    private static final int[] TABS = {R.id.tab_home, R.id.tab_message, R.id.tab_service, R.id.tab_me};

    /** the main screen shows its four tabs and a tap switches to the tapped one. */
    @Test
    public void showsTabBarAndSwitchesTabs() throws Exception {
        signIn("13800000001", "123456");
        AcademicCircle activity = Robolectric.buildActivity(AcademicCircle.class).setup().get();
        assertEquals("首页 消息 服务 我", labels(activity));
        assertSelected(activity, R.id.tab_home);

        activity.findViewById(R.id.tab_me).performClick();
        settle();
        assertSelected(activity, R.id.tab_me);
        activity.findViewById(R.id.tab_service).performClick();
        settle();
        assertSelected(activity, R.id.tab_service);
        assertTrue(activity.findViewById(R.id.academic_circle_content).isShown());
    }

    /**
     * Joins the four labels with single spaces and fails at once if any tab is not visible.
     */
    private static String labels(AcademicCircle activity) {
        StringBuilder text = new StringBuilder();
        for (int id : TABS) {
            TextView tab = (TextView) activity.findViewById(id);
            assertEquals(View.VISIBLE, tab.getVisibility());
            text.append(text.length() == 0 ? "" : " ").append(tab.getText());
        }
        return text.toString();
    }

    /**
     * Exactly the given tab must be selected; every other tab in TABS must not be.
     */
    private static void assertSelected(AcademicCircle activity, int selected) {
        for (int id : TABS) {
            assertEquals(id == selected, activity.findViewById(id).isSelected());
        }
    }
}
