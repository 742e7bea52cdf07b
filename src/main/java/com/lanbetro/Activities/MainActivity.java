/*
 * Runs the main selection screen of a VPN client. The user picks a protocol, then a country, then
 * a server from the nested JSON in StaticContext.Services, and the choice goes to one of five back
 * ends: an OpenVPN profile download, OpenConnect (Cisco), strongSwan (IKEv2), ProxyVPNService
 * (stunnel) or DigitalResistanceService (socks5). A back end must first get system VPN consent
 * through onActivityResult. Each back end reports progress through its own listener or callback. A
 * listener leaves for ConnectedActivity on success and tears everything down through stopVPN on
 * failure. The listeners share the mInitiated flag and the saved service name from
 * getLastService(), which keep one protocol's events from acting on another's session. Back-end
 * services are bound in onResume and unbound in onPause, so the handles are only valid while the
 * screen is in front.
 */
package com.lanbetro.Activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.lanbetro.Adapters.CountriesAdapter;
import com.lanbetro.Adapters.ServersAdapter;
import com.lanbetro.Adapters.ServicesAdapter;
import com.lanbetro.BuildConfig;
import com.lanbetro.HttpService;
import com.lanbetro.R;
import com.lanbetro.Services.BlackholeService;
import com.lanbetro.Services.DigitalResistanceService;
import com.lanbetro.Services.IDigitalResistanceService;
import com.lanbetro.Services.IProxyVPNService;
import com.lanbetro.Services.NetworkMonitor;
import com.lanbetro.Services.OpenVPN;
import com.lanbetro.Services.ProxyVPNService;
import com.lanbetro.Services.Strongswan;
import com.lanbetro.StaticContext;
import com.lanbetro.Utils.DialogTools;
import com.lanbetro.Utils.FontAwareTabLayout;
import com.lanbetro.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

/**
 * Implements the callback interfaces of the proxy and resistance services, which deliver their
 * connection events to onProxyVPNServiceMessage and onResistanceServiceMessage once registered in
 * the service connections below.
 */
public class MainActivity extends AppCompatActivity implements IDigitalResistanceService, IProxyVPNService {

    Button mConnectButton;

    AppCompatSpinner mServicesSpinner, mCountriesSpinner, mServersSpinner;
    /**
     * Holds the current protocol selection, set from the services spinner and used as the key into
     * StaticContext.Services.
     */
    String mServiceToConnect;
    String mCountryToConnect;
    /**
     * Stays null until the servers spinner reports a selection, and onActivityResult picks a
     * random server from the chosen country while it is null.
     */
    JSONObject mServerToConnect;
    /**
     * These two request codes let onActivityResult tell a normal connect from a fast connect after
     * the VPN consent screen returns.
     */
    private static final int VPN_REQUEST = 16386;
    private static final int VPN_REQUEST_FAST = 16387;

    /**
     * Is shared by every instance because it is static; stopTimer cancels it and replaces it,
     * because a cancelled java.util.Timer rejects any new task.
     */
    private static Timer mConnectionTimer = new Timer();
    /**
     * Set by showConnecting and cleared by dismissConnecting, both on the UI thread.
     */
    boolean mIsConnecting = false;
    /**
     * Becomes true when a back end reports that it is connecting, and a later disconnected report
     * tears down only while it is true, so an idle "not connected" state seen at registration is
     * ignored; showConnectedActivity and stopVPN reset it.
     */
    boolean mInitiated = false;
    /**
     * Created lazily by showConnecting and then reused, dismissed by dismissConnecting and
     * released in onDestroy.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Each back-end handle stays null until its service connection fires, and stopVPN guards each
     * use with a null check or a try block.
     */
    private IOpenVPNServiceInternal mOpenVPNService;
    private ProxyVPNService mProxyService;
    private DigitalResistanceService mDigitalResistanceService;
    private VpnStateService mStrongSwanVPNService;
    private VPNConnector mCiscoConnector;


    /**
     * Builds a new OpenConnect connector, called from every onResume; its onUpdate override turns
     * the service's numeric state into navigation, a flag change or a teardown.
     */
    private VPNConnector getCiscoConnector() {
        return new VPNConnector(MainActivity.this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                int state = service.getConnectionState();
                Log.e("Status", service.getConnectionStateName());
                // Reacts only when the saved service is cisco, so OpenConnect state changes don't
                // disturb a session started with another protocol.
                if (getLastService().toLowerCase().equals("cisco")) {
                    // 5: connected, 4: connecting, 6: disconnected
                    if (state == 5) {
                        showConnectedActivity();
                    } else if (state == 4) {
                        // Marks that a connection attempt is under way, so a later disconnected
                        // state means the attempt failed and not that the service is idle.
                        mInitiated = true;
                    } else if (state == 6 && mInitiated
                            && getLastService().toLowerCase().equals("cisco")) {
                        stopVPN();
                        dismissConnecting();
                    }
                }
            }
        };
    }

    /**
     * Registered with VpnStatus in onResume and removed in onPause; maps OpenVPN connection levels
     * onto the same flow used by the other back ends.
     */
    VpnStatus.StateListener mOpenVPNListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
            if (level == ConnectionStatus.LEVEL_CONNECTED && getLastService().toLowerCase().equals("openvpn")) {
                showConnectedActivity();
            } else if (level == ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (mInitiated && getLastService().toLowerCase().equals("openvpn")) {
                    stopVPN();
                    dismissConnecting();
                }
            } else if (level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET) {
                mInitiated = true;
            }
        }

        // The connected-profile notification is not used here.
        @Override
        public void setConnectedVPN(String uuid) {

        }
    };

    /**
     * Wraps the base context with ViewPump so every view this activity inflates passes through
     * ViewPump's interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Stores the OpenVPN binder as its internal interface so stopVPN can call stopVPN on it, and
     * clears it when the service goes away.
     */
    private ServiceConnection mOpenVPNConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            mOpenVPNService = (IOpenVPNServiceInternal) service;
        }

        public void onServiceDisconnected(ComponentName className) {
            mOpenVPNService = null;
        }
    };

    /**
     * Dismisses the dialog first so its window does not outlive the activity. All unbind calls
     * share one try block, so the first one that throws ends the block and the exception is
     * swallowed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null) mProgressDialog.dismiss();
        mProgressDialog = null;

        try {
            unbindService(mStrongSwanServiceConnection);
            unbindService(mProxyServiceConnection);
            unbindService(mDigitalResistanceConnection);
            unbindService(mOpenVPNConnection);
        } catch (Exception e) {
        }
    }

    /**
     * Caches the proxy service from its local binder and registers this activity, so its connect
     * events reach onProxyVPNServiceMessage.
     */
    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
            mProxyService = binder.getService();
            mProxyService.registerCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called only when the service connection is lost unexpectedly; it unregisters the
            // callback before dropping the reference.
            mProxyService.unregisterCallback();
            mProxyService = null;
        }
    };

    /**
     * Does the same for DigitalResistanceService, whose events arrive in
     * onResistanceServiceMessage.
     */
    private ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DigitalResistanceService.LocalBinder binder = (DigitalResistanceService.LocalBinder) service;
            mDigitalResistanceService = binder.getService();
            mDigitalResistanceService.registerCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mDigitalResistanceService.unregisterCallback();
            mDigitalResistanceService = null;
        }
    };


    /**
     * Reads the state and the error state back from the bound strongSwan service on every change,
     * so it assumes mStrongSwanVPNService is still set whenever it fires.
     */
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {

            Log.d("Strongswan", String.format("%s:%s",mStrongSwanVPNService.getState().toString(),mStrongSwanVPNService.getErrorState().toString()));
            Log.d("Strongswan", mStrongSwanVPNService.getProfile().getUUID().toString());
            // Counts as a success only when the state is CONNECTED with no error. The listener
            // unregisters itself before leaving, so no further state change reaches a finishing
            // activity.
            if (mStrongSwanVPNService.getState() == VpnStateService.State.CONNECTED && mStrongSwanVPNService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR)) {
                mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
                showConnectedActivity();
            } else if (mStrongSwanVPNService.getState() == VpnStateService.State.CONNECTING) {
                mInitiated = true;
            } else if (mStrongSwanVPNService.getState() == VpnStateService.State.DISABLED
                    && mInitiated && getLastService().toLowerCase().equals("ikev2")) {
                stopVPN();
                dismissConnecting();
            }
        }
    };


    /**
     * Binds the strongSwan state service. If a tunnel is already up when the binding completes,
     * the screen goes straight to ConnectedActivity, so reopening the app during a session skips
     * the selection screen.
     */
    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                // The service may already have dropped the listener or be unusable, so any
                // exception here is swallowed before the reference is cleared.
                mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
            } catch (Exception e) {
            }
            mStrongSwanVPNService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) service).getService();
            if (mStrongSwanVPNService != null) {
                if (mStrongSwanVPNService.getState().equals(VpnStateService.State.CONNECTED)) {
                    showConnectedActivity();
                }
                mStrongSwanVPNService.registerListener(mStrongSwanListener);
            }
        }
    };

    /**
     * Back closes an open navigation drawer first, and only with the drawer closed does it fall
     * through to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout layout = findViewById(R.id.drawer_layout);
        if (layout.isDrawerOpen(Gravity.START)) {
            layout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }
    ImageView mMenuImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Clears any flag left from an earlier instance so a stale attempt can't trigger teardown.
        mInitiated = false;
        mServicesSpinner = findViewById(R.id.spn_services);
        mCountriesSpinner = findViewById(R.id.spn_countries);
        mServersSpinner = findViewById(R.id.spn_servers);
        Button btnLogout = findViewById(R.id.btnLogout);
        Button btnFastConnect = findViewById(R.id.btnFastConnect);
        btnFastConnect.setOnClickListener(fastConnectHandler);
        btnLogout.setOnClickListener(view -> logout());
        ConstraintLayout selectServiceContainer = findViewById(R.id.connect_tab);
        ConstraintLayout userDetailsContainer = findViewById(R.id.user_tab);

        FontAwareTabLayout tabLayout = findViewById(R.id.tabLayout);
        // Tab 0 shows the connect panel and tab 1 the user details panel; other positions change
        // nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 0) {
                    selectServiceContainer.setVisibility(View.VISIBLE);
                    userDetailsContainer.setVisibility(View.GONE);
                } else if (tab.getPosition() == 1) {
                    selectServiceContainer.setVisibility(View.GONE);
                    userDetailsContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Each menu id either opens an activity or hands a named action key to
        // HttpService.performAction. Returning false keeps the tapped item from being shown as
        // selected.
        navigationView.setNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.nav_logout:
                    logout();
                    break;
                case R.id.nav_profile:
                    // Request code 1 is not one of the codes onActivityResult acts on, so the
                    // result of the account screen is ignored.
                    startActivityForResult(new Intent(MainActivity.this, AccountDetailsActivity.class), 1);
                    break;
                case R.id.nav_renew:
                    HttpService.performAction(MainActivity.this, "RenewURL");
                    break;
                case R.id.nav_support_request:
                    HttpService.performAction(MainActivity.this, "Support");
                    break;
                case R.id.nav_support_request_instagram:
                    HttpService.performAction(MainActivity.this, "InstagramUrl");
                    break;
                case R.id.nav_homepage:
                    HttpService.performAction(MainActivity.this, "Website");
                    break;
                case R.id.nav_per_app_settings:
                    startActivity(new Intent(MainActivity.this, PerAppActivity.class));
                    break;
                case R.id.nav_telegram_channel:
                    HttpService.performAction(MainActivity.this, "Telegram");
                    break;
                case R.id.nav_change_password:
                    HttpService.performAction(MainActivity.this, "ChangePasswordUrl");
                    break;
            }
            return false;
        });

        mConnectButton = findViewById(R.id.btn_connect);
        Button btnUpdate = findViewById(R.id.btnUpdate);
        // Clearing the cached user makes the check in onCreate fail, which sends any new instance
        // of this screen back to the splash screen as well.
        btnUpdate.setOnClickListener(view -> {
            StaticContext.User = null;
            showSplashScreen();
        });

        mMenuImage = findViewById(R.id.imgMenu);
        mMenuImage.setOnClickListener(view -> {
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            drawer.openDrawer(Gravity.START);
        });

        // All three cached objects are needed. If any one is null the activity leaves at once, and
        // none of the connect handlers, the kill switch or the spinner bindings below get
        // installed.
        if (StaticContext.Settings == null || StaticContext.Services == null || StaticContext.User == null) {
            showSplashScreen();
        } else {
            // VpnService.prepare returns an Intent when user consent is still needed and null when
            // it was already given. In the null case onActivityResult is called directly with
            // RESULT_OK, so both paths share one connect routine.
            mConnectButton.setOnClickListener(view -> {
                Intent intent = VpnService.prepare(MainActivity.this);
                if (intent != null) {
                    startActivityForResult(intent, VPN_REQUEST);
                } else {
                    onActivityResult(VPN_REQUEST, RESULT_OK, null);
                }
            });
            // The kill-switch choice is kept only in preferences. showConnectedActivity reads it
            // later to decide whether to start the network watcher.
            SwitchCompat killswitch = findViewById(R.id.sw_killswitch);
            killswitch.setChecked(SharedPreferenceHelper.getSharedPreferenceBoolean(this, SharedPreferenceHelper.SHOULD_ENABLE_KS, false));
            killswitch.setOnCheckedChangeListener((compoundButton, b) -> SharedPreferenceHelper.setSharedPreferenceBoolean(MainActivity.this, SharedPreferenceHelper.SHOULD_ENABLE_KS, b));

            // Asks to be exempted from battery optimization only when not already exempt.
            if (!checkBatteryIgnoring()) {
                requestBatteryPermission();
            }

            bindData();
        }
    }

    /**
     * Follows the same consent flow as the connect button but uses the fast request code, so
     * onActivityResult routes to fastConnect.
     */
    View.OnClickListener fastConnectHandler = (view) -> {
        Intent intent = VpnService.prepare(MainActivity.this);
        if (intent != null) {
            startActivityForResult(intent, VPN_REQUEST_FAST);
        } else {
            fastConnect();
        }
    };

    /**
     * Below API 23 there is no battery-optimization whitelist, so the method reports true there;
     * above that it asks PowerManager about this package.
     */
    boolean checkBatteryIgnoring() {
        boolean isIgnoringBatteryOptimizations = false;
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String name = getPackageName();
            assert pm != null;
            isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(name);
        } else {
            isIgnoringBatteryOptimizations = true;
        }

        return isIgnoringBatteryOptimizations;
    }

    /**
     * Opens the general optimization settings list when already exempt, and otherwise the
     * per-package request dialog built from a package: URI. Any failure to start the intent is
     * swallowed, and below API 23 the method does nothing.
     */
    void requestBatteryPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                Intent intent = new Intent();
                String packageName = getPackageName();
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (pm.isIgnoringBatteryOptimizations(packageName))
                    intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                else {
                    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    intent.setData(Uri.parse("package:" + packageName));
                }
                startActivity(intent);
            } catch (Exception err) {
            }
        }
    }


    /**
     * Marks the session as logged out in preferences, then hands control to the splash screen.
     */
    public void logout() {
        SharedPreferenceHelper.setLoggedOut(this);
        showSplashScreen();
    }

    /**
     * CLEAR_TOP with NEW_TASK, followed by finish, makes sure this screen does not stay behind the
     * splash screen.
     */
    private void showSplashScreen() {
        Intent intent = new Intent(this, SplashScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Starts the network watcher only when the kill switch preference is on, then clears the timer
     * and the attempt flag. The two addFlags calls combine into NEW_TASK, CLEAR_TOP and
     * CLEAR_TASK, so the task is emptied and back won't return here.
     */
    private void showConnectedActivity() {
        if (SharedPreferenceHelper.getSharedPreferenceBoolean(this, SharedPreferenceHelper.SHOULD_ENABLE_KS, false)) NetworkMonitor.INSTANCE.startWatcher(this);
        stopTimer();
        mInitiated = false;
        Intent intent = new Intent(this, ConnectedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Fills the user panel first, then runs the update check, the service spinner, the server
     * message and the expiry warning; each of the last three can open a dialog.
     */
    void bindData() {
        bindUser();
        checkUpdates();
        bindServices();
        checkMessages();
        checkExpiration();
    }

    /**
     * Warns only when ExpireAt is 0 or 1: a value of 1 shows the renewal dialog, while 2 or -1 do
     * not. A missing key is logged and skipped.
     */
    void checkExpiration() {
        try {
            int expireAt = StaticContext.User.getInt("ExpireAt");
            if (expireAt > -1 && expireAt < 2)
                DialogTools.showMessage(this, "اعتبار شما در کمتر از 24 ساعت به پایان خواهد رسید\nبرای تمدید اشتراک خود اقدام کنید", null, "تمدید", (dialogInterface, i) -> {
                    HttpService.performAction(MainActivity.this, "RenewURL");
                }, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the saved username, or "N/A" when none is stored.
     */
    void bindUser() {
        ((TextView) findViewById(R.id.txtUsername)).setText(SharedPreferenceHelper.getSharedPreferenceString(MainActivity.this, "USERNAME", "N/A"));

        try {
            // A FirstUse status shows placeholder text instead of a date, and a missing Status or
            // ExpireDate key shows "Not Available".
            if (StaticContext.User.getString("Status").equals("FirstUse")) {
                ((TextView) findViewById(R.id.txtExpireDate)).setText("پس از اولین اتصال");
            } else {
                ((TextView) findViewById(R.id.txtExpireDate)).setText(StaticContext.User.getString("ExpireDate"));
            }
        } catch (JSONException e) {
            ((TextView) findViewById(R.id.txtExpireDate)).setText("Not Available");
        }
        ((TextView) findViewById(R.id.txtExpireAt)).setText(StaticContext.getRemainingDays());
    }

    /**
     * Compares the build's version code with the AppVersion setting: for example 12 below 13 shows
     * the download dialog. With ForceUpdate the dialog can't be cancelled and tapping download
     * also finishes this activity. Any missing or unparsable setting silently skips the check.
     */
    private void checkUpdates() {
        try {
            int server_version = Integer.valueOf(StaticContext.Settings.getString("AppVersion"));
            String downloadUrl = StaticContext.Settings.getString("AppUrl");
            Boolean forceUpdate = Boolean.valueOf(StaticContext.Settings.getString("ForceUpdate"));
            if (BuildConfig.VERSION_CODE < server_version) {
                DialogTools.showMessage(this, "نسخه جدید برنامه آماده شده است", "به روز رسانی", "دانلود", (dialogInterface, i) -> {
                    Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
                    downloadIntent.setData(Uri.parse(downloadUrl));
                    MainActivity.this.startActivity(downloadIntent);
                    if (forceUpdate) {
                        dialogInterface.dismiss();
                        MainActivity.this.finish();
                    }
                }, !forceUpdate);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Shows the server message once for each MessageVersion. The stored version is raised right
     * after the dialog is shown, whatever the user then taps; for example a stored 3 and a server
     * value of 4 show the message and store 4, so the next launch shows nothing.
     */
    void checkMessages() {
        try {
            if (StaticContext.Settings.getString("ShowMessage").equals("true")) {
                int messageVersion = Integer.valueOf(StaticContext.Settings.getString("MessageVersion"));
                if (messageVersion > SharedPreferenceHelper.getSharedPreferenceInt(MainActivity.this, "MESSAGE_VERSION", 0)) {
                    String message_text = StaticContext.Settings.getString("MessageText");
                    String message_title = StaticContext.Settings.getString("MessageTitle");
                    String message_action = StaticContext.Settings.getString("MessageAction");
                    Boolean cancellable = Boolean.valueOf(StaticContext.Settings.getString("MessageCancellable"));
                    DialogTools.showMessage(MainActivity.this, message_text, message_title, message_action, (dialogInterface, i) -> {
                        HttpService.performAction(MainActivity.this, "MessageURL");
                    }, cancellable);
                    SharedPreferenceHelper.setSharedPreferenceInt(MainActivity.this, "MESSAGE_VERSION", messageVersion);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Fills the services spinner from the top-level keys of StaticContext.Services, in the order
     * the JSON iterator gives them. With no saved choice the first key is used. An empty object
     * makes get(0) throw, and the catch then leaves the spinner without an adapter.
     */
    void bindServices() {
        try {

            String lastService = SharedPreferenceHelper.getSelectedService(MainActivity.this);
            Iterator<String> keys = StaticContext.Services.keys();
            List<String> lstServices = new ArrayList<>();
            while (keys.hasNext()) {
                lstServices.add(keys.next());
            }

            if (lastService.isEmpty()) lastService = lstServices.get(0);
            ServicesAdapter serviceAdapters = new ServicesAdapter(lstServices);
            // The listener is installed before the adapter and the selection, so the initial
            // selection fires it and cascades into bindCountries and then bindServers.
            mServicesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    mServiceToConnect = mServicesSpinner.getItemAtPosition(i).toString();
                    SharedPreferenceHelper.setSelectedService(MainActivity.this, mServiceToConnect);
                    bindCountries(mServicesSpinner.getItemAtPosition(i).toString());
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            mServicesSpinner.setAdapter(serviceAdapters);
            // Restores the saved service by exact name; if none matches, the spinner keeps its
            // default first position.
            for (int i = 0; i < lstServices.size(); i++) {
                if (lstServices.get(i).equals(lastService)) {
                    mServicesSpinner.setSelection(i);
                    break;
                }
            }

            // After one second the spinner's dropdown opens by itself, unless the activity is
            // already finishing by then.
            new Handler().postDelayed(() -> MainActivity.this.runOnUiThread(() -> {
                if (!MainActivity.this.isFinishing())
                    mServicesSpinner.performClick();
            }), 1000);
        } catch (Exception err) {
            mServicesSpinner.setAdapter(null);
        }
    }

    /**
     * Lists the country keys under the given service, and selecting one calls bindServers with
     * that country name. A missing service key leaves the countries spinner without an adapter.
     */
    void bindCountries(String service) {
        try {
            Iterator<String> keys = StaticContext.Services.getJSONObject(service).keys();
            List<String> lstCountries = new ArrayList<>();
            while (keys.hasNext()) {
                lstCountries.add(keys.next());
            }

            CountriesAdapter countryAdapter = new CountriesAdapter(lstCountries);
            mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    bindServers(lstCountries.get(i));
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            mCountriesSpinner.setAdapter(countryAdapter);
            // Restores the saved country by exact name, which fires the listener again for the
            // restored position.
            String lastCountry = SharedPreferenceHelper.getSelectedCountry(MainActivity.this);
            for (int i = 0; i < lstCountries.size(); i++) {
                if (lstCountries.get(i).equals(lastCountry)) {
                    mCountriesSpinner.setSelection(i);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mCountriesSpinner.setAdapter(null);
        }
    }

    /**
     * Reads the service from the spinner again instead of taking a parameter, and saves the
     * country before the lookup so the preference is updated even when the lookup fails.
     */
    private void bindServers(String country) {
        mServiceToConnect = mServicesSpinner.getSelectedItem().toString();
        mCountryToConnect = country;
        SharedPreferenceHelper.setSelectedCountry(MainActivity.this, country);
        try {
            JSONArray servers = StaticContext.Services.getJSONObject(mServiceToConnect).getJSONArray(country);
            int len = servers.length();
            List<String> lstServers = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                try {
                    // An entry without a readable ServerName is listed by its index, for example
                    // "Server #2" for the third entry, so positions in the list always match
                    // positions in the JSON array.
                    lstServers.add(servers.getJSONObject(i).getString("ServerName"));
                } catch (Exception ex) {
                    lstServers.add("Server #" + i);
                }
            }

            ServersAdapter serverAdapter = new ServersAdapter(lstServers);
            // Maps the spinner position straight to the same index of the JSON array, which holds
            // because the list was built in array order.
            mServersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        mServerToConnect = StaticContext.Services.getJSONObject(mServiceToConnect).getJSONArray(mCountryToConnect).getJSONObject(i);
                    } catch (Exception err) {

                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            mServersSpinner.setAdapter(serverAdapter);
            for (int i = 0; i < lstServers.size(); i++) {
                // Restores the saved server by display name; connectVPN stores an empty name when
                // the server JSON has no ServerName.
                if (lstServers.get(i).equals(SharedPreferenceHelper.getSelectedServer(MainActivity.this))) {
                    mServersSpinner.setSelection(i);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the network watcher and the blackhole service; connectVPN and stopVPN both call it.
     */
    void stopKillSwitch() {
        NetworkMonitor.INSTANCE.stopWatcher();
        BlackholeService.Companion.stop(this);
    }

    /**
     * Tries to stop every back end, whichever one is active. Each stop has its own try block, so
     * an unbound or null handle in one doesn't prevent the others from being stopped.
     */
    private void stopVPN() {
        stopKillSwitch();

        mInitiated = false;

        try {
            mProxyService.killProcesses();
            mProxyService.stopSelf();
        } catch (Exception err) {

        }

        try {
            mDigitalResistanceService.killProcesses();
            mDigitalResistanceService.stopSelf();
            stopService(new Intent(this, DigitalResistanceService.class));

        } catch (Exception err) {

        }

        try {

            // Throws when the connector has no service attached, and the catch then moves on to
            // the next back end.
            mCiscoConnector.service.stopVPN(true);
            mCiscoConnector.service.stopSelf();
            mCiscoConnector.stop();
        } catch (Exception err) {

        }

        try {
            if (mOpenVPNService != null) mOpenVPNService.stopVPN(false);
        } catch (Exception e) {

        }

        try {
            // Marks the saved OpenVPN profile as disconnected, then sends the service its
            // disconnect action through stopService.
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent disconnectVPN = new Intent(this, OpenVPNService.class);
            disconnectVPN.setAction(OpenVPNService.DISCONNECT_VPN);
            stopService(disconnectVPN);
        } catch (Exception err) {

        }

        // Only the strongSwan stop is guarded by a null check and not by a try block.
        if (mStrongSwanVPNService != null) {
            mStrongSwanVPNService.disconnect();
        }

    }


    /**
     * Parses the downloaded profile text through ConfigParser into a VpnProfile, sets the stored
     * username and password on it, and starts OpenVPN. Any parse or start failure shows an error
     * dialog and closes the progress dialog.
     */
    void onOpenVPNProfile(String ovpn) {
        Log.d("OpenVPN", "Profile Received");
        InputStream conf = new ByteArrayInputStream(ovpn.getBytes());
        InputStreamReader isr = new InputStreamReader(conf);
        BufferedReader br = new BufferedReader(isr);
        ConfigParser cp = new ConfigParser();
        try {
            cp.parseConfig(br);
            VpnProfile vp = cp.convertProfile();
            vp.mUsername = SharedPreferenceHelper.getSharedPreferenceString(MainActivity.this, "USERNAME", "");
            vp.mPassword = SharedPreferenceHelper.getSharedPreferenceSecret(MainActivity.this, "PASSWORD", "");
            OpenVPN.connect(MainActivity.this, "LanbeTro", vp);
        } catch (Exception err) {
            DialogTools.showError(MainActivity.this, "عدم امکان خواندن پروفایل", true);
            dismissConnecting();
        }

    }

    /**
     * Events are compared as plain strings; any value other than EVENT_SUCCESS or EVENT_ERROR is
     * ignored, and msg is never read.
     */
    @Override
    public void onProxyVPNServiceMessage(String msg, String event) {
        if (event.equals("EVENT_SUCCESS")) {
            showConnectedActivity();
        } else if (event.equals("EVENT_ERROR")) {
            dismissConnecting();
            DialogTools.showError(MainActivity.this, "عدم امکان ایجاد اتصال", true);
        }
    }

    @Override
    public void onResistanceServiceMessage(String msg, String event) {
        if (event.equals("EVENT_SUCCESS")) {
            showConnectedActivity();
        } else if (event.equals("EVENT_ERROR")) {
            dismissConnecting();
            DialogTools.showError(MainActivity.this, "عدم امکان ایجاد اتصال", true);
        }
    }

    /**
     * Returns the protocol saved by the services spinner, which the state listeners use to decide
     * whether an event belongs to the current session.
     */
    private String getLastService() {
        return SharedPreferenceHelper.getSelectedService(MainActivity.this);
    }

    /**
     * Binds every back end each time the screen comes to the front. The Cisco connector is rebuilt
     * here, so the handle used by stopVPN belongs to the current resume cycle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        bindService(new Intent(this, ProxyVPNService.class), mProxyServiceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, DigitalResistanceService.class), mDigitalResistanceConnection, Context.BIND_AUTO_CREATE);
        mCiscoConnector = getCiscoConnector();
        VpnStatus.addStateListener(mOpenVPNListener);
        Intent vpn = new Intent(this, OpenVPNService.class);
        vpn.setAction(OpenVPNService.START_SERVICE);
        bindService(vpn, mOpenVPNConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, VpnStateService.class), mStrongSwanServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unregisters each callback before unbinding, so a service can't call into the activity while
     * it is in the background. onResume sets everything up again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (mProxyService != null) mProxyService.unregisterCallback();
            unbindService(mProxyServiceConnection);
        } catch (Exception err) {

        }

        try {
            if (mDigitalResistanceService != null) mDigitalResistanceService.unregisterCallback();
            unbindService(mDigitalResistanceConnection);
        } catch (Exception err) {

        }

        // Only logs the current OpenConnect state before the connector is released.
        if (mCiscoConnector.service != null) {
            Log.d("TAG", String.valueOf(mCiscoConnector.service.getConnectionState()));
        }

        mCiscoConnector.unbind();
        try {
            unbindService(mOpenVPNConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            VpnStatus.removeStateListener(mOpenVPNListener);
        } catch (Exception err) {
        }

        try {
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
        } catch (Exception err) {

        }


        // Unlike the other unbind calls here, this one is outside a try block.
        unbindService(mStrongSwanServiceConnection);

    }

    /**
     * OkHttp delivers these callbacks on a background thread. The body is read there, and every
     * dialog or profile step is posted to the UI thread. A non-200 code and an exception both end
     * in the same connection error as a network failure.
     */
    private Callback getOpenVPNCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MainActivity.this.runOnUiThread(() -> {

                    dismissConnecting();
                    DialogTools.showError(MainActivity.this, "عدم برقراری ارتباط با سرور", true);
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.code() == 200) {
                        String ovpn = response.body().string();
                        MainActivity.this.runOnUiThread(() -> {
                            onOpenVPNProfile(ovpn);
                        });

                    } else {
                        MainActivity.this.runOnUiThread(() -> {

                            dismissConnecting();
                            DialogTools.showError(MainActivity.this, "عدم برقراری ارتباط با سرور", true);
                        });
                    }
                } catch (Exception err) {
                    MainActivity.this.runOnUiThread(() -> {

                        dismissConnecting();
                        DialogTools.showError(MainActivity.this, "عدم برقراری ارتباط با سرور", true);
                    });
                }
            }
        };
    }

    /**
     * Skips server selection and uses the Recommended_ setting for the selected protocol, saving a
     * fixed country label first. For stunnel the setting is split on the colon: "host:443" gives
     * Address "host" and Port 443, and a value with no colon throws and shows the no-server
     * dialog. A protocol without a case here does nothing.
     */
    void fastConnect() {
        String service = mServicesSpinner.getSelectedItem().toString();
        SharedPreferenceHelper.setSelectedCountry(MainActivity.this, "خلوت ترین سرور");
        JSONObject server = new JSONObject();
        try {
            switch (service.toLowerCase()) {
                case "openvpn":
                    server.put("ProfileUrl", StaticContext.Settings.getString("Recommended_OpenVPN"));
                    connectVPN(service, server);
                    break;
                case "cisco":
                    server.put("Address", StaticContext.Settings.getString("Recommended_Cisco"));
                    connectVPN(service, server);
                    break;
                case "ikev2":
                    server.put("Address", StaticContext.Settings.getString("Recommended_IKEv2"));
                    connectVPN(service, server);
                    break;
                case "stunnel":
                    String[] addrs = StaticContext.Settings.getString("Recommended_Stunnel").split(":");
                    server.put("Address", addrs[0]);
                    server.put("Port", Integer.parseInt(addrs[1]));
                    connectVPN(service, server);
                    break;
            }
        } catch (Exception err) {
            DialogTools.showError(MainActivity.this, "هیچ سروری یافت نشد", false);
        }
    }

    /**
     * Stops any running kill switch and records the connection time before dispatching on the
     * protocol name. The server name is saved as an empty string when absent, as in fast connect.
     * A missing Address, Port or ProfileUrl is caught and shows an internal error.
     */
    private void connectVPN(String service, JSONObject server) {
        stopKillSwitch();
        SharedPreferenceHelper.setConnectionTime(this);
        SharedPreferenceHelper.setSelectedServer(this, server.optString("ServerName", ""));
        try {
            switch (service.toLowerCase()) {
                case "openvpn":
                    connectOpenVPN(server.getString("ProfileUrl"));
                    break;
                case "cisco":
                    connectCisco(server.getString("Address"));
                    break;
                case "stunnel":
                    connectStunnel(server.getString("Address"), server.getInt("Port"));
                    break;
                case "socks5":
                    connecttiknetproxy(server.getString("Address"), server.getInt("Port"));
                    break;
                case "ikev2":
                    connectIKEv2(server.getString("Address"));
                    break;
            }
        } catch (Exception e) {
            dismissConnecting();
            MainActivity.this.runOnUiThread(() -> {
                DialogTools.showError(MainActivity.this, "Internal Error !", true);
            });
        }
    }

    /**
     * Sends a connect request to DigitalResistanceService, using the stored credentials by
     * default. When the ShouldAuth setting is the string "false", the shared username and password
     * from settings replace them.
     */
    private void connecttiknetproxy(String server, int port) {
        showConnecting();

        Intent intent = new Intent(MainActivity.this, DigitalResistanceService.class);
        intent.putExtra("EVENT_KEY", "CONNECT");
        intent.putExtra("MODE_KEY", "CONNECT_STUNNEL");
        intent.putExtra("REMOTE_SERVER", server);
        intent.putExtra("REMOTE_PORT", port);
        intent.putExtra("LOCAL_USERNAME", SharedPreferenceHelper.getSharedPreferenceString(MainActivity.this, "USERNAME", ""));
        intent.putExtra("LOCAL_PASSWORD", SharedPreferenceHelper.getSharedPreferenceSecret(MainActivity.this, "PASSWORD", ""));
        if (StaticContext.Settings.has("ShouldAuth")) {
            try {
                if (StaticContext.Settings.getString("ShouldAuth").equals("false")) {
                    intent.putExtra("LOCAL_USERNAME", StaticContext.Settings.getString("SharedUsername"));
                    intent.putExtra("LOCAL_PASSWORD", StaticContext.Settings.getString("SharedPassword"));
                }
            } catch (Exception err) {

            }
        }

        startService(intent);
    }

    /**
     * Shows the dialog, then downloads the profile on OkHttp's thread with the clear-text-capable
     * client; the rest continues in getOpenVPNCallback.
     */
    private void connectOpenVPN(String profileUrl) {
        showConnecting();
        Request profileReq = new Request.Builder().url(profileUrl).build();
        HttpService.getHttpClientClearText().newCall(profileReq).enqueue(getOpenVPNCallback());
    }

    /**
     * Creates an OpenConnect profile for the address and starts its permission activity with the
     * profile UUID, under an extra key prefixed with the package name. Progress then arrives
     * through the connector's onUpdate.
     */
    private void connectCisco(String addr) {
        showConnecting();
        app.openconnect.VpnProfile cProfile = app.openconnect.core.ProfileManager.create(addr);
        Intent grantPermissionsIntent = new Intent(this, app.openconnect.api.GrantPermissionsActivity.class);
        grantPermissionsIntent.putExtra(getPackageName() + ".UUID", cProfile.getUUID().toString());
        grantPermissionsIntent.setAction(Intent.ACTION_MAIN);
        MainActivity.this.startActivity(grantPermissionsIntent);
    }

    /**
     * Starts ProxyVPNService in stunnel mode with the HTTPS backend and the stored credentials. A
     * second showConnecting call only shows the same reused dialog again.
     */
    private void connectStunnel(String addr, int port) {
        showConnecting();
        Intent intent = new Intent(MainActivity.this, ProxyVPNService.class);
        intent.putExtra("EVENT_KEY", "CONNECT");
        intent.putExtra("MODE_KEY", "CONNECT_STUNNEL");
        intent.putExtra("REMOTE_SERVER", addr);
        intent.putExtra("REMOTE_PORT", port);
        intent.putExtra("STUNNEL_BACKEND_MODE", "STUNNEL_HTTPS");
        intent.putExtra("LOCAL_USERNAME", SharedPreferenceHelper.getSharedPreferenceString(MainActivity.this, "USERNAME", ""));
        intent.putExtra("LOCAL_PASSWORD", SharedPreferenceHelper.getSharedPreferenceSecret(MainActivity.this, "PASSWORD", ""));
        showConnecting();
        startService(intent);
    }

    /**
     * Starts ProxyVPNService in the CONNECT_SPEEDPLUS mode and passes the server, cipher,
     * password, protocol and obfs parameters as extras.
     */
    private void connectShadowsocksR(String server, int port, String encryption, String password, String obfs, String obfs_param, String protocol, String protocol_param) {
        showConnecting();
        Intent intent = new Intent(MainActivity.this, ProxyVPNService.class);
        intent.putExtra("EVENT_KEY", "CONNECT");
        intent.putExtra("MODE_KEY", "CONNECT_SPEEDPLUS");
        intent.putExtra("REMOTE_SERVER", server);
        intent.putExtra("REMOTE_PORT", port);
        intent.putExtra("REMOTE_ENCRYPTION", encryption);
        intent.putExtra("REMOTE_PASSWORD", password);
        intent.putExtra("REMOTE_PROTOCOL", protocol);
        intent.putExtra("REMOTE_OBFS", obfs);
        intent.putExtra("REMOTE_OBFS_PARAM", obfs_param);
        intent.putExtra("REMOTE_PROTOCOL_PARAM", protocol_param);
        showConnecting();
        startService(intent);
    }

    /**
     * Builds a strongSwan profile from the stored credentials and the address, and fails on
     * purpose when the state service is not bound yet. The dialog is shown only after connect was
     * accepted. A failure shows an indefinite snackbar whose action only closes it, because
     * Snackbar dismisses itself when its action is tapped.
     */
    private void connectIKEv2(String address) {
        Bundle profile = null;
        try {
            profile = Strongswan.createProfile(this, SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""), SharedPreferenceHelper.getSharedPreferenceSecret(this, "PASSWORD", ""), address);

            if (mStrongSwanVPNService == null) {
                throw new Exception("Unknown Service");
            }
            mStrongSwanVPNService.connect(profile, true);
            showConnecting();
        } catch (Exception err) {
            dismissConnecting();
            Snackbar.make(mConnectButton, "عدم امکان ایجاد اتصال", Snackbar.LENGTH_INDEFINITE)
                    .setAction("بستن", view -> {

                    })
                    .show();
        }
    }

    /**
     * Acts only on RESULT_OK, so declining the VPN consent screen does nothing. For a normal
     * connect with no server picked, a random server of the chosen country is used: with three
     * servers, nextInt(3) gives index 0, 1 or 2. An empty array makes nextInt(0) throw, which
     * shows the no-server dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == VPN_REQUEST) {
                mInitiated = false;
                stopTimer();
                if (mServerToConnect == null) {
                    try {
                        JSONArray servers = StaticContext.Services.getJSONObject(mServiceToConnect).getJSONArray(mCountryToConnect);
                        mServerToConnect = servers.getJSONObject(new Random().nextInt(servers.length()));
                    } catch (Exception err) {
                        err.printStackTrace();
                        DialogTools.showError(MainActivity.this, "هیچ سروری یافت نشد", false);
                        return;
                    }
                }
                connectVPN(mServiceToConnect, mServerToConnect);
            } else if (requestCode == VPN_REQUEST_FAST) {
                fastConnect();
            }
        }
    }


    /**
     * May be called from any thread because the work is posted to the UI thread. Cancelling the
     * dialog runs stopVPN, and the dialog is not shown once the activity is finishing.
     */
    void showConnecting() {
        MainActivity.this.runOnUiThread(() -> {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this, R.style.VPNProgressDialog);
                mProgressDialog.setMessage("در حال اتصال");
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(dialogInterface -> {
                    stopVPN();
                });
            }
            if (!MainActivity.this.isFinishing()) mProgressDialog.show();
            mIsConnecting = true;
        });
    }

    /**
     * Leaves the dialog alone while the activity is finishing, but always clears the connecting
     * flag and resets the timer.
     */
    void dismissConnecting() {
        MainActivity.this.runOnUiThread(() -> {
            if (mProgressDialog != null && !MainActivity.this.isFinishing())
                mProgressDialog.dismiss();
            mIsConnecting = false;
            stopTimer();
        });
    }

    /**
     * Cancel drops any scheduled task and purge removes cancelled tasks from the queue, and a new
     * Timer is then created because a cancelled one can't be reused.
     */
    void stopTimer() {
        try {
            if (mConnectionTimer != null) {
                mConnectionTimer.cancel();
                mConnectionTimer.purge();
            }
            mConnectionTimer = new Timer();
        } catch (Exception err) {

        }
    }
}
