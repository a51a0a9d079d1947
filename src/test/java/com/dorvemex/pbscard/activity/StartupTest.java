package com.dorvemex.pbscard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.dorvemex.pbscard.R;
import com.dorvemex.pbscard.stub.device.Host;
import com.dorvemex.pbscard.utils.SharedPreferencesUtil;

import org.junit.Test;

public class StartupTest extends AppTestBase {

    @Test
    public void freshInstallSignsInThenAsksForLocation() {
        MainActivity main = launchMain(null);
        LoginActivity login = (LoginActivity) Host.startNext(main);
        ((EditText) login.findViewById(R.id.siteIdEditText)).setText("demo");
        ((EditText) login.findViewById(R.id.vehicleRefEditText)).setText("CAB-1");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("demo1");
        login.findViewById(R.id.loginButton).performClick();
        assertTrue(Host.waitFor(login::isFinishing));
        Host.returnResult(login, main);

        assertEquals("CAB-1", SharedPreferencesUtil.loadLoginResponse(main).getVehicleRef());
        assertNotNull(shadowOf(main).getLastRequestedPermission());
    }
}
