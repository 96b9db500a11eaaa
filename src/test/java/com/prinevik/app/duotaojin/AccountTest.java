/*
 * Robolectric tests of login, logout, registration and password reset that drive the real screens
 * against the loopback server ServerTest starts. Each test types into fields, clicks buttons, then
 * waits for a toast, a dialog or stored preferences, because the app's network answers arrive
 * asynchronously. registerOnServer creates an account over plain HTTP without the UI. The server's
 * smsCode gives the code a phone would receive, and results are read from the playownmoney
 * preferences.
 */
package com.prinevik.app.duotaojin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTest {

    /**
     * A valid 11-digit number; the login test also expects it masked on screen as 138****5678.
     */
    private static final String PHONE = "13812345678";

    private SharedPreferences prefs() {
        // The preferences file the app writes isLogin, uid and phonenum into. Robolectric gives
        // each test a fresh application, so each test starts with it empty.
        return RuntimeEnvironment.getApplication().getSharedPreferences("playownmoney", Context.MODE_PRIVATE);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clears the toast record first, so a toast left over from an earlier step can't satisfy the
     * wait for this click's message.
     */
    private void toastAfter(String toast, View button) throws InterruptedException {
        ShadowToast.reset();
        button.performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private String post(String path, String form) throws Exception {
        RequestBody body = RequestBody.create(form, MediaType.get("application/x-www-form-urlencoded"));
        // The URL names the app's host. ApiServer.start sets the JVM proxy properties, which
        // OkHttp's default proxy selector follows, so the request reaches the loopback server.
        return new OkHttpClient().newCall(new Request.Builder().url("http://api.example/" + path).post(body).build())
                .execute().body().string();
    }

    private void registerOnServer(String password) throws Exception {
        post("Home/Login/sendSms", "mobile=" + PHONE + "&type=reg");
        // The code is read back after sendSms stored it. A successful reg consumes it, so a later
        // registration needs a fresh code.
        post("Home/Login/reg", "mobile=" + PHONE + "&password=" + password + "&code=" + server.smsCode("reg", PHONE));
    }

    /** Sends a code from a screen and checks the countdown on its button. */
    private String sendCode(Activity activity, int button, String type) throws InterruptedException {
        activity.findViewById(button).performClick();
        // The countdown starts only after the send request is answered, so the test waits for the
        // 60-second label; the button must then be unclickable.
        waitFor(() -> text(activity, button).equals("60秒后重新发送"));
        assertFalse(activity.findViewById(button).isClickable());
        // Advances the main looper one second at a time, 60 times, so each per-second tick runs
        // and the countdown ends with the button relabelled.
        for (int second = 0; second < 60; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("点击重新发送", text(activity, button));
        // The server stored this code when it answered the send request, so it is read only after
        // the click.
        return server.smsCode(type, PHONE);
    }

    @Test
    public void loginChecksFieldsThenStoresPaddedUidAndShowsLoggedInView() throws Exception {
        registerOnServer("pw1");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.main_tab_mine).performClick();
        View login = activity.findViewById(R.id.home_btn_login);
        // A 7-digit number fails the phone format check. The steps that follow show the order:
        // phone format, then empty password, then the server's answer.
        type(activity, R.id.home_edit_phonenum, "1381234");
        toastAfter("请输入正确的手机号", login);
        type(activity, R.id.home_edit_phonenum, PHONE);
        toastAfter("请输入密码", login);
        type(activity, R.id.home_edit_password, "wrong");
        toastAfter("手机号或密码错误", login);
        // A rejected login must leave the login flag unset.
        assertFalse(prefs().getBoolean("isLogin", false));

        type(activity, R.id.home_edit_password, "pw1");
        login.performClick();
        waitFor(() -> prefs().getBoolean("isLogin", false));
        // The server numbers accounts from 1, so this first account gets uid 1, stored zero-padded
        // to five digits as 00001.
        assertEquals("00001", prefs().getString("uid", null));
        assertEquals(PHONE, prefs().getString("phonenum", null));
        // The password must never be written to local preferences, after login or after
        // registration.
        assertFalse(prefs().contains("password"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mine_ll_setting).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mine_ll_login_bg).getVisibility());
        // The middle four digits are masked: 13812345678 shows as 138****5678, and the padded uid
        // follows on a new line.
        assertEquals("手机号：138****5678\nUid: 00001", text(activity, R.id.mine_text_name));
    }

    @Test
    public void logoutShowsLoginPanelWithPhoneFilledIn() {
        // Seeds a logged-in state directly, with no server account, so the mine page opens in its
        // settings view.
        prefs().edit().putBoolean("isLogin", true).putString("uid", "00007").putString("phonenum", PHONE).commit();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.main_tab_mine).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mine_ll_setting).getVisibility());
        activity.findViewById(R.id.mine_ll_quit).performClick();
        assertFalse(prefs().getBoolean("isLogin", true));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mine_ll_login_bg).getVisibility());
        // Logout keeps the phone number in the login field but leaves the password field empty.
        assertEquals(PHONE, text(activity, R.id.home_edit_phonenum));
        assertEquals("", text(activity, R.id.home_edit_password));
    }

    @Test
    public void registerWithSmsCodeLogsInAndFinishes() throws Exception {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        // With the phone field still empty, sending a code fails the phone check.
        toastAfter("请输入正确的手机号", activity.findViewById(R.id.reg_btn_send_code));
        type(activity, R.id.reg_edit_phonenum, PHONE);
        String code = sendCode(activity, R.id.reg_btn_send_code, "reg");
        type(activity, R.id.reg_edit_password, "pw1");
        View reg = activity.findViewById(R.id.reg_btn_reg);
        toastAfter("请输入验证码", reg);
        // The server's reg action never reads a repeat password, so this mismatch toast must come
        // from the screen's own check, which runs before the code reaches the server.
        type(activity, R.id.reg_edit_codenum, "x" + code);
        type(activity, R.id.reg_edit_password_repeat, "pw2");
        toastAfter("两次输入的密码不一致", reg);
        type(activity, R.id.reg_edit_password_repeat, "pw1");
        // Only the code is wrong now. The server rejects it without removing the stored code, so
        // the correct code still works on the next try.
        toastAfter("验证码错误", reg);

        type(activity, R.id.reg_edit_codenum, code);
        reg.performClick();
        // Success finishes the screen and logs in, storing the same padded uid and phone number
        // that login stores.
        waitFor(activity::isFinishing);
        assertTrue(prefs().getBoolean("isLogin", false));
        assertEquals("00001", prefs().getString("uid", null));
        assertEquals(PHONE, prefs().getString("phonenum", null));
        assertFalse(prefs().contains("password"));
    }

    @Test
    public void registerScreenAlertsRegisteredPhoneAndItsButtonsFinish() throws Exception {
        // Registering first makes the reg code request get status 10, which the screen shows as an
        // alert dialog rather than a toast.
        registerOnServer("pw1");
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        type(activity, R.id.reg_edit_phonenum, PHONE);
        activity.findViewById(R.id.reg_btn_send_code).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("该手机号已注册，请直接登录", title.getText().toString());

        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
        // A new activity is needed because the first one is already finishing.
        activity = Robolectric.setupActivity(RegisterActivity.class);
        activity.findViewById(R.id.reg_btn_login).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetPasswordWithSmsCodeSavesNewPassword() throws Exception {
        ResetPasswordActivity activity = Robolectric.setupActivity(ResetPasswordActivity.class);
        type(activity, R.id.resetpass_edit_phonenum, PHONE);
        // Before the phone is registered, the server refuses a findpwd code, and the screen shows
        // that refusal as a toast.
        toastAfter("该手机号未注册", activity.findViewById(R.id.resetpass_btn_send_code));

        registerOnServer("old");
        String code = sendCode(activity, R.id.resetpass_btn_send_code, "findpwd");
        type(activity, R.id.resetpass_edit_codenum, code);
        View reset = activity.findViewById(R.id.resetpass_btn_reset);
        toastAfter("请输入密码", reset);
        type(activity, R.id.resetpass_edit_password, "new");
        reset.performClick();
        waitFor(activity::isFinishing);
        assertEquals(PHONE, prefs().getString("phonenum", null));
        assertFalse(prefs().contains("password"));
        // Checks the server directly: the new password logs in (status 1) and the old one is
        // refused (status 0).
        assertTrue(post("Home/Login/login", "mobile=" + PHONE + "&password=new").contains("\"status\":1"));
        assertTrue(post("Home/Login/login", "mobile=" + PHONE + "&password=old").contains("\"status\":0"));

        activity = Robolectric.setupActivity(ResetPasswordActivity.class);
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
