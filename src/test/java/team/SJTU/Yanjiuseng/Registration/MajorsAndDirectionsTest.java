package team.SJTU.Yanjiuseng.Registration;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import team.SJTU.Yanjiuseng.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6: pick a major and a research direction; finishing creates the user and signs them in. */
public class MajorsAndDirectionsTest extends RegistrationTestBase {
    @Test
    public void finishingCreatesTheSignedInUser() throws Exception {
        context().getSharedPreferences("accountInfo", 0).edit().putString("name", "xiaoming")
                .putString("phone", "13900000009").putString("pwd", "secret1").commit();
        write("register_nickName", "xiaoming");
        write("register_phoneNum", "13900000009");

        MajorChoosingActivity majors = Robolectric.setupActivity(MajorChoosingActivity.class);
        settleUntil(() -> shadowOf(majors).getContentView() != null && ((android.widget.ListView)
                majors.findViewById(R.id.domain_lv)).getAdapter() != null);
        tapRow(majors, R.id.domain_lv, "工学");
        tap(majors, R.id.section2);
        tapRow(majors, R.id.domain_lv, "计算机类");
        tap(majors, R.id.section3);
        tapRow(majors, R.id.domain_lv, "软件工程");
        assertEquals("已选：工学 计算机类 软件工程", text(majors, R.id.chosen_tv));
        tap(majors, R.id.nextBtn);

        ResearchDomain domain = Robolectric.buildActivity(ResearchDomain.class, next(majors)).setup().get();
        tap(domain, R.id.add_direction_rl);
        Intent pick = next(domain);
        DirectionListActivity directions = Robolectric.buildActivity(DirectionListActivity.class, pick).setup().get();
        settleUntil(() -> ((android.widget.ListView) directions.findViewById(R.id.domain_lv)).getAdapter() != null);
        tapRow(directions, R.id.domain_lv, "人工智能");
        tap(directions, R.id.section2);
        tapRow(directions, R.id.domain_lv, "自然语言处理");
        tap(directions, R.id.nextBtn);
        giveBack(directions, domain, pick);

        tap(domain, R.id.nextBtn);
        settleUntil(() -> shadowOf(domain).peekNextStartedActivity() != null);
        assertEquals(MajorChoosingClosing.class.getName(), next(domain).getComponent().getClassName());
        assertEquals("[\"软件工程\"]", server.user("13900000009").getJSONArray("majors").toString());
        assertEquals("[\"自然语言处理\"]", server.user("13900000009").getJSONArray("directions").toString());
        assertTrue(context().getSharedPreferences("cookieStore", 0).getString("cookie", "").startsWith("JSESSIONID="));
    }
}
