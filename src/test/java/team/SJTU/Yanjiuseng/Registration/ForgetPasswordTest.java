package team.SJTU.Yanjiuseng.Registration;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.URL;

import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Welcome.ForgetPassword;
import team.SJTU.Yanjiuseng.Welcome.ForgetPasswordWelcome;
import team.SJTU.Yanjiuseng.Welcome.ResetPassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: a forgotten password is reset through the SMS code; the old one stops working. */
public class ForgetPasswordTest extends RegistrationTestBase {
    @Test
    public void resetPasswordReplacesTheOldOne() throws Exception {
        ForgetPasswordWelcome welcome = Robolectric.setupActivity(ForgetPasswordWelcome.class);
        type(welcome, R.id.forget_phone_et, "13800000002");
        tap(welcome, R.id.send_verify_btn);
        settleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);

        ForgetPassword code = Robolectric.buildActivity(ForgetPassword.class, next(welcome)).setup().get();
        type(code, R.id.pswView, sms("13800000002"));
        tap(code, R.id.button_verify_finish);

        ResetPassword reset = Robolectric.buildActivity(ResetPassword.class, next(code)).setup().get();
        type(reset, R.id.new_password_et, "newpass1");
        type(reset, R.id.verify_password_et, "newpass1");
        tap(reset, R.id.send_reset_btn);
        settleUntil(() -> shadowOf(reset).peekNextStartedActivity() != null);
        assertEquals("team.SJTU.Yanjiuseng.Welcome.LoginActivity", next(reset).getComponent().getClassName());

        assertTrue(login("13800000002", "123456").contains("pwdIncorrect"));
        assertTrue(login("13800000002", "newpass1").contains("success"));
    }

    private String login(String phone, String pwd) throws Exception {
        try (InputStream in = new URL("http://localhost:18080/appcontroller/verifyAccount?phone=" + phone + "&pwd=" + pwd).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
