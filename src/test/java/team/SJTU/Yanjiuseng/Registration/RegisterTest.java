/*
 * Registers through the real screens. A new phone is sent on to code verification, where a wrong
 * code is refused and the code the back end printed for that phone is accepted, leading to major
 * choosing. A phone already registered is refused with a toast.
 */
package team.SJTU.Yanjiuseng.Registration;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import team.SJTU.Yanjiuseng.R;
import team.SJTU.Yanjiuseng.Welcome.RegisterActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** register a new phone and confirm it with the SMS code. */
public class RegisterTest extends RegistrationTestBase {
    @Test
    public void newPhoneGetsItsCodeAndGoesOnToMajors() throws Exception {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        type(register, R.id.register_nameEditText, "xiaoming");
        type(register, R.id.register_phoneEditText, "13900000009");
        type(register, R.id.register_pwdEditText, "secret1");
        tap(register, R.id.registerButton);
        // peekNextStartedActivity leaves the Intent in place, so next can still take it below.
        settleUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        Intent verify = next(register);
        assertEquals(VerifyPhoneCodeActivity.class.getName(), verify.getComponent().getClassName());
        // The typed password must not appear in any request the back end logged; the log itself is
        // the failure message.
        assertFalse(server.requestLog.toString(), server.requestLog.toString().contains("secret1"));

        VerifyPhoneCodeActivity code = Robolectric.buildActivity(VerifyPhoneCodeActivity.class, verify).setup().get();
        assertFalse(code.findViewById(R.id.button_verify_finish).isClickable());
        tap(code, R.id.btn_countdown);
        settleUntil(() -> sms("13900000009") != null);
        // Picks a code certain to be wrong: 111111 when the real code is 000000, otherwise 000000.
        type(code, R.id.pswView, "000000".equals(sms("13900000009")) ? "111111" : "000000");
        tap(code, R.id.button_verify_finish);
        assertEquals("验证码不正确 ", toast());
        // A refused code starts nothing.
        assertNull(next(code));

        type(code, R.id.pswView, sms("13900000009"));
        tap(code, R.id.button_verify_finish);
        assertEquals(MajorChoosingActivity.class.getName(), next(code).getComponent().getClassName());
    }

    @Test
    public void usedPhoneIsRefused() throws Exception {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        type(register, R.id.register_nameEditText, "someone");
        // 13800000001 is already registered; LoginActivityTest logs in with it.
        type(register, R.id.register_phoneEditText, "13800000001");
        type(register, R.id.register_pwdEditText, "secret1");
        tap(register, R.id.registerButton);
        settleUntil(() -> toast() != null);
        assertEquals("此手机号已经被注册掉", toast());
        assertNull(next(register));
    }
}
