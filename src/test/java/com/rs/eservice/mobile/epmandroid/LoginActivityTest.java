/*
 * Checks under Robolectric that launching the login activity lays out its sign-in form. The
 * username, password and login button must be shown, the SSO button must exist, the reset-password
 * link must be visible, and the version label must contain the build's version name.
 */
package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherShowsTheLoginForm() {
        // setup() drives the activity through create, start and resume, so the layout is inflated
        // and attached before any view is checked.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(activity.findViewById(R.id.username).isShown());
        assertTrue(activity.findViewById(R.id.password).isShown());
        assertTrue(activity.findViewById(R.id.loginButton).isShown());
        // Only the SSO button's presence is asserted, not its visibility, so this line holds
        // whether it is shown or hidden.
        assertNotNull(activity.findViewById(R.id.ssoButton));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reset_password_link).getVisibility());
        String version = ((TextView) activity.findViewById(R.id.appversion)).getText().toString();
        assertTrue(version, version.contains(BuildConfig.VERSION_NAME));
    }
}
