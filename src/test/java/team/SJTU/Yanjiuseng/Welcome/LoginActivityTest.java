/*
 * Logs in through LoginActivity against the local back end and checks what a login leaves behind:
 * the next screen, the session and user files in the app's files directory, and the IM user id.
 * logIn builds a fresh activity for each attempt, so the refusal test can run several attempts in
 * a row, each read from the newest toast.
 */
package team.SJTU.Yanjiuseng.Welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.yuntongxun.ecsdk.core.IMManager;
import com.yuntongxun.kitsdk.ECDeviceKit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import team.SJTU.Yanjiuseng.AppTestBase;
import team.SJTU.Yanjiuseng.R;

public class LoginActivityTest extends AppTestBase {

    /** a seeded user logs in; session and user files are written, IM signs in, the app restarts. */
    @Test
    public void loginWritesSessionAndRestarts() throws Exception {
        // Cleared first so the later check shows this login set the IM user.
        IMManager.setUserId(null);
        LoginActivity login = logIn("13800000001", "123456");
        assertEquals(WelcomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The session file holds a yyyy-mm-dd date, a space, and a JSESSIONID cookie ending in a
        // semicolon.
        assertTrue(file("session").matches("\\d{4}-\\d\\d-\\d\\d JSESSIONID=\\w+;"));
        assertEquals("13800000001 13800000001 zhangwei 张伟 张伟", file("userPhoneNumber") + " " + file("userLoginID") + " "
                + file("userLoginNickName") + " " + file("userLoginName") + " " + file("userRemarkName"));
        assertEquals("13800000001", ECDeviceKit.getUserId());
        assertFalse(server.requestLog.toString(), server.requestLog.toString().contains("123456"));
    }

    /** The back end's refusals show their messages; an empty form or a stopped back end only shows a message. */
    @Test
    public void refusalsShowMessages() throws Exception {
        logIn("13800000001", "654321");
        assertEquals("密码错误", toast());
        logIn("13900000000", "123456");
        assertEquals("手机号不存在", toast());
        // An empty form gets the same message as an unknown phone.
        logIn("", "");
        assertEquals("手机号不存在", toast());
        // With the back end stopped, the attempt ends in the network message.
        server.stop();
        logIn("13800000001", "123456");
        assertEquals("请检查网络连接", toast());
    }

    private LoginActivity logIn(String phone, String pwd) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phoneEditText)).setText(phone);
        ((EditText) login.findViewById(R.id.pwdEditText)).setText(pwd);
        // Counting toasts before the click lets the loop tell a new toast from an old one. The
        // loop stops at the first new toast, at a started activity, or after 50 settles.
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.loginButton).performClick();
        // settle() ends once the back end is quiet, which it is before the first request comes
        for (int i = 0; i < 50 && ShadowToast.shownToastCount() == toasts && shadowOf(login).peekNextStartedActivity() == null; i++) {
            settle();
        }
        return login;
    }

    private String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
    }

    private String file(String name) throws Exception {
        // Reads a whole file from the app's files directory as UTF-8.
        return new String(Files.readAllBytes(new File(context().getFilesDir(), name).toPath()), "UTF-8");
    }
}
