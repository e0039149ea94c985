/*
 * Tests the Login screen. The launcher intent resolves to it. Empty fields and a wrong password
 * each keep it open and show the matching toast. The right password finishes it, opens StoreList
 * and keeps the token and user name in API.login. A later start, while that login is held,
 * finishes at once.
 */
package cn.brarano.assistant;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    @Test
    public void launcherOpensLogin() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("cn.brarano.assistant");
        // The manifest must name Login as the launcher. AppStart depends on this too when it opens
        // whatever that intent names.
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());
        Login login = Robolectric.buildActivity(Login.class, launch).setup().get();
        assertNotNull(login.findViewById(R.id.account));
        assertFalse(login.isFinishing());
    }

    @Test
    public void signInRefusesEmptyFieldsAndWrongPasswordThenOpensStoreList() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText account = login.findViewById(R.id.account), password = login.findViewById(R.id.password);

        login.findViewById(R.id.btn_login).performClick();
        // The empty-field toasts are checked without waitFor. This shows validation happens
        // synchronously on the click, before any request is made.
        assertEquals(login.getString(R.string.tip_account), toast());
        account.setText("agent");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.tip_password), toast());

        password.setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The server answers resultCode 1 for a bad password. The expected toast shows the app
        // formats errors as "ERROR(code)：" followed by the server's message.
        waitFor(() -> "ERROR(1)：账号或密码错误".equals(toast()));
        assertFalse(login.isFinishing());

        password.setText("agent123");
        login.findViewById(R.id.btn_login).performClick();
        // The successful login answer arrives from a background request, so the test waits for
        // Login to finish before checking the started activity.
        waitFor(login::isFinishing);
        assertEquals(StoreList.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(API.login.token());
        assertEquals("agent", API.login.get("userName"));

        // Signed in, a new start goes straight on to the store list.
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        assertTrue(again.isFinishing());
    }
}
