/*
 * Walks the password-reset flow across three activities, each built by Robolectric from the intent
 * the previous one started. The phone page sends a code, the code page checks it, and the reset
 * page saves a new password. sms reads the code the back end issued for a phone, and settleUntil
 * waits until a condition holds. login queries the back end's account check directly, so the
 * stored password is tested without going through the app.
 */
package team.SJTU.Yanjiuseng.Registration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Welcome.ForgetPassword;
import team.SJTU.Yanjiuseng.Welcome.ForgetPasswordWelcome;
import team.SJTU.Yanjiuseng.Welcome.ResetPassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** a forgotten password is reset through the SMS code; the old one stops working. */
public class ForgetPasswordTest extends RegistrationTestBase {
    @Test
    public void resetPasswordReplacesTheOldOne() throws Exception {
        ForgetPassword code = codePage();
        type(code, R.id.pswView, sms("13800000002"));
        tap(code, R.id.button_verify_finish);

        ResetPassword reset = Robolectric.buildActivity(ResetPassword.class, next(code)).setup().get();
        type(reset, R.id.new_password_et, "newpass1");
        type(reset, R.id.verify_password_et, "newpass1");
        tap(reset, R.id.send_reset_btn);
        // The reset page moves on only after the back end replies, so the test waits until a
        // started activity is recorded.
        settleUntil(() -> shadowOf(reset).peekNextStartedActivity() != null);
        assertEquals("team.SJTU.Yanjiuseng.Welcome.LoginActivity", next(reset).getComponent().getClassName());

        // Direct HTTP checks against the back end: the old password is now refused and the new one
        // is accepted.
        assertTrue(login("13800000002", "123456").contains("pwdIncorrect"));
        assertTrue(login("13800000002", "newpass1").contains("success"));
    }

    /** 重新发送, once the countdown is over, sends a new code: it is accepted and the first one refused. */
    @Test
    public void resentCodeReplacesTheFirst() throws Exception {
        ForgetPassword code = codePage();
        String first = sms("13800000002");
        // Advancing the main looper 60 seconds runs out the resend countdown, after which the
        // button reads 重新发送.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertEquals("重新发送", text(code, R.id.btn_countdown));
        tap(code, R.id.btn_countdown);
        // The resend completes asynchronously, so the wait ends once the issued code differs from
        // the first one.
        settleUntil(() -> !first.equals(sms("13800000002")));

        type(code, R.id.pswView, first);
        tap(code, R.id.button_verify_finish);
        assertEquals("验证码不正确", toast());
        // A refused code starts no activity, so peeking finds nothing.
        assertNull(shadowOf(code).peekNextStartedActivity());
        type(code, R.id.pswView, sms("13800000002"));
        tap(code, R.id.button_verify_finish);
        assertEquals(ResetPassword.class.getName(), next(code).getComponent().getClassName());
    }

    /** The code page after a code is sent to 13800000002. */
    private ForgetPassword codePage() throws Exception {
        ForgetPasswordWelcome welcome = Robolectric.setupActivity(ForgetPasswordWelcome.class);
        type(welcome, R.id.forget_phone_et, "13800000002");
        tap(welcome, R.id.send_verify_btn);
        settleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ForgetPassword.class, next(welcome)).setup().get();
    }

    private String login(String phone, String pwd) throws Exception {
        try (InputStream in = new URL("http://localhost:18080/appcontroller/verifyAccount?phone=" + phone + "&pwd=" + pwd).openStream()) {
            // The whole reply is read as UTF-8 text, which the test then searches for the status
            // words.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
