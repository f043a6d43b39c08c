package com.melvelix.transunm;

import static com.melvelix.transunm.App.*;
import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ToggleButton;

import com.melvelix.transunm.util.Api;
import com.melvelix.transunm.util.Config;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sasapi0.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = server();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void startLoadsTheSavedUserAndGoesToMain() throws Exception {
        assertTrue(app instanceof MainApplication);
        assertEquals("1.0", Config.APP_VERSION);
        assertEquals("en", Config.LANGUAGE);
        Config.Save(app, new JSONObject("{token: t, user: {id: 7, aid: '1007', account: parent}}"));
        Config.SaveInfo(app, new JSONObject("{lang: zh}"), "setting.ason");
        Config.User = null;
        app.onCreate();
        assertEquals("zh", Config.LANGUAGE);
        assertEquals("1007", app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
        show(LoginActivity.class, null);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void signInChecksThePasswordAndSavesTheUser() throws Exception {
        LoginActivity login = show(LoginActivity.class, null);
        type(login, R.id.input_name, "parent");
        login.findViewById(R.id.btnlogin).performClick();
        assertEquals(login.getString(R.string.txt_error_pwd), ShadowToast.getTextOfLatestToast());
        assertFalse("nothing sent", called());

        type(login, R.id.input_pass, "wrong");
        login.findViewById(R.id.btnlogin).performClick();
        waitFor(() -> ShadowToast.showedToast(login.getString(R.string.txt_login_fail) + "Wrong account or password."));

        type(login, R.id.input_pass, "123456");
        ((ToggleButton) login.findViewById(R.id.tb_savepass)).setChecked(true);
        login.findViewById(R.id.btnlogin).performClick();
        next(MainActivity.class);
        assertEquals("parent", Api.GetUserAccount());
        assertTrue(Config.Load(app).has("token"));
        assertEquals("1007", app.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));

        Config.Exit(app);
        LoginActivity again = show(LoginActivity.class, null);
        assertEquals("123456", again.<android.widget.EditText>findViewById(R.id.input_pass).getText().toString());
        assertTrue(again.<ToggleButton>findViewById(R.id.tb_savepass).isChecked());
    }

    @Test
    public void registerWithThePinThenSignIn() throws Exception {
        tap(show(LoginActivity.class, null), R.string.link_register);
        RegisterActivity register = next(RegisterActivity.class);
        type(register, R.id.input_rollno, "S1005");
        type(register, R.id.input_phone, "13911112222");
        tap(register, R.string.btn_getpin);
        waitFor(() -> server.pin("13911112222") != null);
        type(register, R.id.input_pin, server.pin("13911112222"));
        type(register, R.id.input_name, "newparent");
        type(register, R.id.input_pass, "secret");
        tap(register, R.string.submit);
        waitFor(register::isFinishing);
        assertEquals(register.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());

        signIn("newparent", "secret");
        assertEquals("newparent", Api.GetUserAccount());
    }

    @Test
    public void resetPasswordWithAPinThenSignIn() throws Exception {
        tap(show(LoginActivity.class, null), R.string.link_forget);
        ResetpasswordActivity reset = next(ResetpasswordActivity.class);
        type(reset, R.id.input_name, "parent");
        type(reset, R.id.input_rollno, "S1003");
        type(reset, R.id.input_phone, "13900000000");
        tap(reset, R.string.btn_getpin);
        waitFor(() -> server.pin("13900000000") != null);
        type(reset, R.id.input_newpwd, "newpass");
        type(reset, R.id.input_confirmpwd, "newpass");

        tap(reset, R.string.submit);
        assertEquals("Please fill in: Pin", ShadowToast.getTextOfLatestToast());
        assertTrue(reset.findViewById(R.id.input_pin).isFocused());
        assertFalse("nothing sent", called());

        type(reset, R.id.input_pin, server.pin("13900000000"));
        type(reset, R.id.input_confirmpwd, "newpasz");
        tap(reset, R.string.submit);
        assertEquals(reset.getString(R.string.str_error_comfirmerror), ShadowToast.getTextOfLatestToast());
        assertTrue(reset.findViewById(R.id.input_confirmpwd).isFocused());
        assertFalse("nothing sent", called());

        type(reset, R.id.input_confirmpwd, "newpass");
        tap(reset, R.string.submit);
        waitFor(reset::isFinishing);
        signIn("parent", "newpass");
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        ChangePasswordActivity change = fromSettings(R.id.ly_resetpassword, ChangePasswordActivity.class);
        int[][] checks = {{R.id.input_oldpwd, R.string.resetpwd_error_oldpass}, {R.id.input_newpwd, R.string.resetpwd_error_newpass},
                {R.id.input_confirmpwd, R.string.resetpwd_error_repass}, {R.id.input_confirmpwd, R.string.str_error_comfirmerror}};
        String[] typed = {"bad", "n1", "n2"};
        for (int i = 0; i < checks.length; i++) {
            tap(change, R.string.submit);
            assertEquals(change.getString(checks[i][1]), ShadowToast.getTextOfLatestToast());
            assertTrue(change.findViewById(checks[i][0]).isFocused());
            if (i < typed.length) type(change, checks[i][0], typed[i]);
        }
        type(change, R.id.input_confirmpwd, "n1");
        tap(change, R.string.submit);
        waitFor(() -> ShadowToast.showedToast("The old password or the pin is wrong."));
        type(change, R.id.input_oldpwd, "123456");
        tap(change, R.string.submit);
        waitFor(change::isFinishing);

        Config.Exit(app);
        signIn("parent", "n1");
    }

    @Test
    public void anExpiredSessionGoesBackToLogin() throws Exception {
        MainActivity main = signIn("parent", "123456");
        server();
        main.refreshMessageCount();
        waitFor(() -> Config.User == null);
        Intent intent = started();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(Config.Load(app));
    }
}
