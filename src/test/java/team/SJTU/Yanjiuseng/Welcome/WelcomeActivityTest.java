/*
 * Starts WelcomeActivity with and without a saved sign-in and follows where it leads. Without one
 * it opens the start page, whose buttons lead to login and registration. With one it reaches the
 * main screen after refetching the user's name, friend and follow remark lists and head picture,
 * and signs in to IM. The main looper is advanced by hand so the welcome screen's delayed work
 * runs.
 */
package team.SJTU.Yanjiuseng.Welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.os.Environment;

import com.yuntongxun.ecsdk.core.IMManager;
import com.yuntongxun.kitsdk.ECDeviceKit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import team.SJTU.Yanjiuseng.AppTestBase;
import team.SJTU.Yanjiuseng.HomeTab.AcademicCircle;
import team.SJTU.Yanjiuseng.R;

public class WelcomeActivityTest extends AppTestBase {

    /** without a session the start page opens, and it leads on to login and registration. */
    @Test
    public void noSessionOpensStartPage() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Advances the main looper three seconds so delayed work posted by the welcome screen
        // runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(AppStartActivity.class.getName(), next.getComponent().getClassName());

        AppStartActivity start = Robolectric.buildActivity(AppStartActivity.class, next).setup().get();
        start.findViewById(R.id.app_start_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.findViewById(R.id.app_start_register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    /** with a saved session the user's info, picture and remark names are fetched and stored, IM signs in. */
    @Test
    public void savedSessionOpensMainScreen() throws Exception {
        signIn("13800000001", "123456");
        // The stored name and IM user are cleared so the checks below show the welcome screen
        // restored them.
        context().deleteFile("userLoginName");
        IMManager.setUserId(null);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Between the two clock advances, settle lets the back-end replies arrive; the final 200
        // ms runs any work queued meanwhile.
        settle();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(AcademicCircle.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // Each remark list is stored as phone, space, name and a # per entry, e.g. "13800000002
        // 娜娜#".
        assertEquals("13800000002 娜娜#", welcome.read("friend_remarkName"));
        assertEquals("13800000002 娜娜#13800000003 王芳#", welcome.read("myFollow_remarkName"));
        assertEquals("13800000002 娜娜#13800000004 赵强#", welcome.read("followMe_remark"));
        assertEquals("张伟", welcome.read("userLoginName"));
        // The head picture is saved under external storage; a non-zero length shows it was
        // written.
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                "Android/data/team.SJTU.Yanjiuseng/Files/research_man_head.jpg").length() > 0);
        assertEquals("13800000001", ECDeviceKit.getUserId());
    }
}
