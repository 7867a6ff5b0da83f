/*
 * Covers the first screens. The dashboard sends users to Login until Login.HAS_USER_INFO is stored
 * in the default preferences. Login checks its four fields in a fixed order before storing them,
 * and it prefills its email from the device's Google accounts. Each test builds screens with
 * Robolectric and reads the results from shadows, toasts and the preferences that Login writes.
 * The last test reads the analytics log lines that a screen writes on start and on stop.
 */
package com.dormeren.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void launcherOpensLoginFirstUntilUserInfoIsStoredAndItsButtonsOpenTheScreens() {
        // With no stored user info, the dashboard at once starts Login for a result.
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        assertEquals(Login.class.getName(), shadowOf(dashboard).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Robolectric queues started activities for the whole application. The Login intent is
        // cleared here, or the second dashboard's null check below would find it.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        prefs.edit().putBoolean(Login.HAS_USER_INFO, true).commit();
        // Once the flag is set, a new dashboard opens nothing by itself.
        dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // Buttons and screens pair by index; Settings reopens Login.
        int[] buttons = {R.id.menuSign, R.id.menuView, R.id.menuSettings};
        Class<?>[] screens = {Promise.class, SignedContractsList.class, Login.class};
        for (int i = 0; i < buttons.length; i++) {
            dashboard.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void loginWithoutAccountChecksFieldsInOrderThenStoresThem() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText name = login.findViewById(R.id.nameEditText);
        EditText email = login.findViewById(R.id.emailEditText);

        // An empty form fails on the name first, and the failing field takes focus.
        login.findViewById(R.id.okButton).performClick();
        assertEquals("Please provide a name.", ShadowToast.getTextOfLatestToast());
        assertTrue(name.isFocused());

        name.setText("Hank Host");
        // An address without a domain ending is rejected, and focus moves to the email field.
        email.setText("hank@example");
        login.findViewById(R.id.okButton).performClick();
        assertEquals("Please provide a valid email.", ShadowToast.getTextOfLatestToast());
        assertTrue(email.isFocused());

        email.setText("hank@example.com");
        login.findViewById(R.id.okButton).performClick();
        assertEquals("Please provide a phone.", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.phoneEditText)).setText("207-555-0100");
        login.findViewById(R.id.okButton).performClick();
        assertEquals("Please provide a mailing address.", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.addressEditText)).setText("1 Main St");
        // With all four fields filled, Login finishes with RESULT_OK and stores each field under
        // its own key.
        login.findViewById(R.id.okButton).performClick();

        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(prefs.getBoolean(Login.HAS_USER_INFO, false));
        assertEquals("Hank Host", prefs.getString(Login.USER_NAME, null));
        assertEquals("hank@example.com", prefs.getString(Login.USER_EMAIL, null));
        assertEquals("207-555-0100", prefs.getString(Login.USER_PHONE, null));
        assertEquals("1 Main St", prefs.getString(Login.USER_ADDRESS, null));
    }

    @Test
    public void loginPrefillsTheGmailAccountBeforeOtherGoogleAccounts() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // The Gmail account is added last, yet it is the one prefilled, so the choice goes by
        // domain rather than by order.
        shadowOf(accounts).addAccount(new Account("hank@work.example", "com.google"));
        shadowOf(accounts).addAccount(new Account("hank@gmail.com", "com.google"));
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        assertEquals("hank@gmail.com", ((EditText) login.findViewById(R.id.emailEditText)).getText().toString());

        ((EditText) login.findViewById(R.id.nameEditText)).setText("Hank Host");
        ((EditText) login.findViewById(R.id.phoneEditText)).setText("207-555-0100");
        ((EditText) login.findViewById(R.id.addressEditText)).setText("1 Main St");
        // The prefilled email passes validation and is stored as shown.
        login.findViewById(R.id.okButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("hank@gmail.com", prefs.getString(Login.USER_EMAIL, null));
    }

    @Test
    public void everyScreenOpensAnAnalyticsSessionOnStartAndEndsItOnStop() {
        // setup() runs the screen through start, which opens the session; only stop() ends it.
        ActivityController<Promise> promise = Robolectric.buildActivity(Promise.class).setup();
        assertTrue(logged("session started: Promise"));
        assertFalse(logged("session ended: Promise"));
        promise.stop();
        assertTrue(logged("session ended: Promise"));
    }

    /**
     * True when any log line under the FlurryAgent tag equals the message exactly.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
