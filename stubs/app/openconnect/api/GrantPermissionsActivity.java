// Stand-in for the SSL VPN (cisco) engine's launch screen: starts the engine for the profile whose
// UUID it is given, then closes; not the real engine.
package app.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.openconnect.core.OpenVpnService;

public class GrantPermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, OpenVpnService.class);
        intent.putExtra(OpenVpnService.EXTRA_UUID, getIntent().getStringExtra(getPackageName() + ".UUID"));
        startService(intent);
        finish();
    }
}
