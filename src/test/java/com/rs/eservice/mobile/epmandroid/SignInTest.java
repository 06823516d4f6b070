package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StandInTestBase {

    @Test
    public void passwordSignInOpensTheDashboard() {
        MainActivity main = signIn("E1001", "amy-2026");
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof DashboardFragment);
        EserviceApplication app = (EserviceApplication) main.getApplication();
        assertEquals("E1001", app.getMe().path("staffId").asText());
    }
}
