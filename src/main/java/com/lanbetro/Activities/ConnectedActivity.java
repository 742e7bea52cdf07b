/*
 * Shows the active VPN session (chosen protocol, country flag, elapsed time, remaining days) and
 * lets the user disconnect. onResume binds to the proxy, resistance, OpenVPN, Cisco and strongSwan
 * backends and attaches their state listeners; onPause unbinds and detaches them, so these
 * listeners run only while the screen is in the foreground. Each listener checks its disconnect
 * signal against the protocol stored in preferences and calls showNotConnected only when the two
 * match, which returns to MainActivity. stopVPN tries to tear down the kill switch and every
 * backend, whichever protocol is in use.
 */
package com.lanbetro.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.google.android.material.navigation.NavigationView;
import com.lanbetro.HttpService;
import com.lanbetro.R;
import com.lanbetro.Services.BlackholeService;
import com.lanbetro.Services.DigitalResistanceService;
import com.lanbetro.Services.IDigitalResistanceService;
import com.lanbetro.Services.IProxyVPNService;
import com.lanbetro.Services.NetworkMonitor;
import com.lanbetro.Services.ProxyVPNService;
import com.lanbetro.StaticContext;
import com.lanbetro.Utils.DialogTools;
import com.lanbetro.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.InputStream;
import java.util.Locale;

import org.strongswan.android.logic.VpnStateService;

public class ConnectedActivity extends AppCompatActivity implements IProxyVPNService, IDigitalResistanceService {

  ImageView mSelectedServiceImage;
  AppCompatTextView mSelectedServiceText;
  ImageView mSelectedCountryFlag;
  AppCompatTextView mSelectedCountry;
  Button mDisconnectButton;
  TextView mDuration;
  AppCompatTextView mExpireAt;
  /**
   * The no-argument Handler uses the looper of the thread that builds the activity (the main
   * thread), so timer ticks can touch views.
   */
  Handler mDurationTimer = new Handler();

  protected ProxyVPNService mProxyService;
  private VPNConnector mCiscoConnector;
  protected IOpenVPNServiceInternal mOpenVPNService;
  private VpnStateService mStrongSwanVPNService;
  protected DigitalResistanceService mDigitalResistanceService;
  /**
   * A not-connected level closes this screen only when the stored protocol is "openvpn". Status
   * events from the OpenVPN core therefore do not end a session that another backend is running.
   */
  VpnStatus.StateListener stateListener = new VpnStatus.StateListener() {
    @Override
    public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level) {
      if ((level == ConnectionStatus.LEVEL_NOTCONNECTED) && getLastService().toLowerCase().equals("openvpn"))
        showNotConnected();
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }
  };
  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }
  /**
   * Redraws the elapsed-time label from preferences, then re-posts itself every 100 ms until
   * onPause removes it.
   */
  Runnable onTimerTick = new Runnable() {
    @Override
    public void run() {
      mDuration.setText(SharedPreferenceHelper.getConnectionTime(ConnectedActivity.this));
      mDurationTimer.postDelayed(this, 100L);
    }
  };
  private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // This cast works only because the proxy service returns its in-process LocalBinder.
      // Registering this activity routes the service's events to onProxyVPNServiceMessage.
      ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
      mProxyService = binder.getService();
      mProxyService.registerCallback(ConnectedActivity.this);
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      mProxyService.unregisterCallback();
      mProxyService = null;
    }
  };

  private ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      DigitalResistanceService.LocalBinder binder = (DigitalResistanceService.LocalBinder) service;
      mDigitalResistanceService = binder.getService();
      mDigitalResistanceService.registerCallback(ConnectedActivity.this);
      // If the resistance backend is already connected at bind time, a dialog offers a button that
      // opens a Telegram proxy link pointing at the local SOCKS port.
      if (mDigitalResistanceService.isConnected()) {
        DialogTools.showMessage(ConnectedActivity.this, "برای تنظیم شدن پروکسی بر روی تلگرام دکمه تنظیم پروکسی را فشار دهید", "Telegram Proxy", "تنظیم پروکسی", (dialog, which) -> {
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/socks?server=127.0.0.1&port=8001"));
          startActivity(browserIntent);
        }, true
        );
      }
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // This callback runs only when the service is lost unexpectedly, not on a normal unbind. The
      // field is cleared so stopVPN and onPause skip it afterwards.
      mDigitalResistanceService.unregisterCallback();
      mDigitalResistanceService = null;
    }
  };

  private ServiceConnection mOpenVPNServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The OpenVPN service's binder is used directly as its internal interface, with no
      // local-binder unwrapping.
      mOpenVPNService = (IOpenVPNServiceInternal) service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      mOpenVPNService = null;
    }
  };
  private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The listener may never have been registered, or the field may already be null, so failures
      // here are ignored.
      try {
        mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
      } catch (Exception ex) {

      }
      mStrongSwanVPNService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      mStrongSwanVPNService = ((VpnStateService.LocalBinder) service).getService();
      // The listener is attached only while strongSwan is not DISABLED. A disabled or missing
      // service means an IKEv2 session has already ended, so the screen is left when IKEv2 was the
      // stored choice.
      if ((mStrongSwanVPNService != null) && (!mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED)))
        mStrongSwanVPNService.registerListener(mStrongSwanListener);
      else {
        if (getLastService().toLowerCase().equals("ikev2"))
          showNotConnected();
      }
    }
  };
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
    @Override
    public void stateChanged() {
      // Logs the state and the error state, then closes the screen once strongSwan reports
      // DISABLED, but only for an IKEv2 session.
      Log.d("Strongswan", String.format("%s:%s",
          mStrongSwanVPNService.getState().toString(),
          mStrongSwanVPNService.getErrorState().toString()));
      if (getLastService().toLowerCase().equals("ikev2"))
        if (mStrongSwanVPNService.getState().equals(VpnStateService.State.DISABLED))
          showNotConnected();
    }
  };
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // One try block covers all four unbind calls, so an exception from any of them skips the calls
    // after it.
    try {
      unbindService(mStrongSwanServiceConnection);
      unbindService(mProxyServiceConnection);
      unbindService(mDigitalResistanceConnection);
      unbindService(mOpenVPNServiceConnection);
    } catch (Exception ex) {

    }

  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_connected_acitivity);
    // All three globals are checked up front, and the redirect happens before any view is wired.
    // The return stops the rest of onCreate from running on the splash path.
    if ( (StaticContext.Services == null) || (StaticContext.Settings == null) || (StaticContext.User == null) ) {
      showSplashScreen();
      return;
    }
    mDisconnectButton = findViewById(R.id.btnDisconnect);
    mDuration = findViewById(R.id.txtConnectionDuration);

    mSelectedServiceImage = findViewById(R.id.imgServiceIcon);
    mSelectedServiceText = findViewById(R.id.txtServiceName);
    mSelectedCountryFlag = findViewById(R.id.imgCountryFlag);
    mSelectedCountry = findViewById(R.id.txtCountry);
    mExpireAt = findViewById(R.id.txtExpireAt);
    ImageView menuToggle = findViewById(R.id.imgMenu);
    NavigationView navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(
        menuItem -> {
           // Profile opens the account screen; the other items hand a settings key to
           // HttpService.performAction. Returning false leaves the tapped item unhighlighted.
           switch (menuItem.getItemId()){
             case R.id.nav_profile:
               startActivityForResult(new Intent(ConnectedActivity.this, AccountDetailsActivity.class), 1);
               break;
             case R.id.nav_renew:
               HttpService.performAction(this, "RenewURL");
               break;
             case R.id.nav_telegram_channel:
               HttpService.performAction(this, "Telegram");
               break;
             case R.id.nav_support_request:
               HttpService.performAction(this, "Support");
               break;
             case R.id.nav_support_request_instagram:
               HttpService.performAction(this, "InstagramUrl");
               break;
             case R.id.nav_homepage:
               HttpService.performAction(this, "Website");
               break;
           }
          return false;
        });

    // Per-app settings, logout and change password are hidden in this drawer because they do not
    // apply while a session is active.
    Menu navigationMenu = navigationView.getMenu();
    MenuItem miPerApp = navigationMenu.findItem(R.id.nav_per_app_settings);
    miPerApp.setVisible(false);
    MenuItem miLogout = navigationMenu.findItem(R.id.nav_logout);
    miLogout.setVisible(false);
    MenuItem miChangePassword = navigationMenu.findItem(R.id.nav_change_password);
    miChangePassword.setVisible(false);

    menuToggle.setOnClickListener(v -> {
      DrawerLayout drawer = findViewById(R.id.drawer_layout);
      drawer.openDrawer(Gravity.START);
    });
    mExpireAt.setText(StaticContext.getRemainingDays());
    mSelectedServiceText.setText(SharedPreferenceHelper.getSelectedService(this));
    mDuration.setText(SharedPreferenceHelper.getConnectionTime(this));
    // A Locale with an empty language and the stored country code gives an English country name,
    // for example "DE" to "Germany". An unknown code is shown as the code itself.
    Locale countryLocale = new Locale("", SharedPreferenceHelper.getSelectedCountry(this));
    mSelectedCountry.setText(countryLocale.getDisplayCountry(Locale.ENGLISH));
    // A protocol not in this list leaves the layout's default icon in place.
    switch (SharedPreferenceHelper.getSelectedService(this).toLowerCase()) {
      case "cisco": mSelectedServiceImage.setImageResource(R.drawable.cisco); break;
      case "openvpn": mSelectedServiceImage.setImageResource(R.drawable.openvpn); break;
      case "socks5": mSelectedServiceImage.setImageResource(R.drawable.telegram); break;
      case "stunnel": mSelectedServiceImage.setImageResource(R.drawable.stunnel); break;
      case "ikev2": mSelectedServiceImage.setImageResource(R.drawable.ik); break;
    }
    String country = SharedPreferenceHelper.getSelectedCountry(this);
    AssetManager assetManager = getAssets();
    InputStream is = null;
    try {
      // "#" maps to the unknown flag, a fixed Persian label maps to the brand image, and any other
      // value becomes an upper-cased asset name, for example "de" to flags/DE.png. A missing asset
      // throws and falls back to the bundled unknown drawable.
      if (country.equals("#"))
        is = assetManager.open("flags/_unknown.png");
      else
        if (country.equals("خلوت ترین سرور"))
      is = assetManager.open("flags/LANBETRO.jpg");
        else
      is = assetManager.open("flags/" + country.toUpperCase() + ".png");
      RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(getResources(), is);
      mSelectedCountryFlag.setImageDrawable(d);
    }catch(Exception ex) {
      mSelectedCountryFlag.setImageResource(R.drawable._unknown);
    } finally {
      try {
        // The stream is closed in finally so the asset is released on both the success and the
        // fallback path.
        if (is != null) is.close();
      } catch (Exception ex) {
      }
    }
    // Starts the timer here as well as in onResume.
    mDisconnectButton.setOnClickListener(v -> stopVPN());
    mDurationTimer.postDelayed(onTimerTick, 100L);

  }
  @Override
  public void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    // Back closes an open drawer first and leaves the activity only when the drawer is already
    // shut.
    if (drawer.isDrawerOpen(Gravity.START)) {
      drawer.closeDrawer(Gravity.START);
    }else{
      super.onBackPressed();
    }
  }

  void stopKillSwitch() {
    // Stops the network watcher and the blackhole service, which together make up the kill switch.
    // This happens first so that tearing down the tunnels does not trigger blocking.
    NetworkMonitor.INSTANCE.stopWatcher();
    BlackholeService.Companion.stop(this);
  }
  void stopVPN() {
    // Each backend is stopped in its own try block, because any of the fields may be null or
    // unbound; one failure does not stop the rest. The screen always ends with showNotConnected.
    stopKillSwitch();

    try{
      mStrongSwanVPNService.disconnect();
      mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
    }catch (Exception ex) {}
    try{
      // Kills the backend's child processes, then stops the service both from inside and through
      // stopService.
      mDigitalResistanceService.killProcesses();
      mDigitalResistanceService.stopSelf();
      stopService(new Intent(this, DigitalResistanceService.class));
    }catch (Exception ex) {}

    try {
      mProxyService.killProcesses();
      mProxyService.stopSelf();
    } catch (Exception e) {
    }
    try {
      // The connector is created in onResume and is still null if the activity has not resumed
      // yet.
      mCiscoConnector.stop();
      mCiscoConnector.service.stopVPN();
    } catch (Exception e) {
    }

    try {
      // mOpenVPNService stays null until the OpenVPN bind completes.
      if (mOpenVPNService != null) {
        mOpenVPNService.stopVPN(false);
      }
    } catch (Exception e) {
    }
    try {
      // Marks the saved profile as disconnected, then sends DISCONNECT_VPN through stopService.
      // This covers the case where the bound interface above was unavailable.
      ProfileManager.setConntectedVpnProfileDisconnected(this);
      Intent intent = new Intent(this, OpenVPNService.class);
      intent.setAction(OpenVPNService.DISCONNECT_VPN);
      stopService(intent);

    } catch (Exception e) {
    }
    showNotConnected();
  }

  private void showNotConnected() {
    Intent intent = new Intent(this, MainActivity.class);
    // The same flags used for the splash screen bring an existing MainActivity to the front and
    // drop this screen.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }
  private void showSplashScreen() {
    Intent intent = new Intent(this, SplashScreen.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  private String getLastService() {
    // The stored value is compared in lowercase by every caller, so mixed-case preferences still
    // match.
    return SharedPreferenceHelper.getSelectedService(this);
  }
  @Override
  protected void onResume() {
    super.onResume();
    // The proxy and resistance bindings are set up again on each resume because onPause releases
    // them.
    Intent newIntent = new Intent(this, ProxyVPNService.class);
    bindService(newIntent, mProxyServiceConnection, Context.BIND_AUTO_CREATE);
    newIntent = new Intent(this, DigitalResistanceService.class);
    bindService(newIntent, mDigitalResistanceConnection, Context.BIND_AUTO_CREATE);
    Intent intent = new Intent(this, OpenVPNService.class);
    intent.setAction(OpenVPNService.START_SERVICE);
    bindService(intent, mOpenVPNServiceConnection, Context.BIND_AUTO_CREATE);
    mDurationTimer.postDelayed(onTimerTick, 100L);
    // A new connector is built on each resume and unbound in onPause. Its onUpdate leaves the
    // screen only for a Cisco session.
    mCiscoConnector = new VPNConnector(this, false) {
      @Override
      public void onUpdate(OpenVpnService opservice) {
        // 6 is the disconnected connection state
        if (opservice.getConnectionState() == 6)
          if (getLastService().toLowerCase().equals("cisco")) showNotConnected();
      }
    };
    try {
      // The last recorded OpenVPN level is checked once at resume, for both "openvpn" and
      // "sslvpn". The listener added after it reacts only to "openvpn".
      if ((VpnStatus.mLastLevel == ConnectionStatus.LEVEL_NOTCONNECTED) && (getLastService().toLowerCase().equals("openvpn") || getLastService().toLowerCase().equals("sslvpn")))
        showNotConnected();
      VpnStatus.addStateListener(stateListener);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // strongSwan is bound last; its connection callback decides whether to attach
    // mStrongSwanListener.
    bindService(new Intent(this, VpnStateService.class),
        mStrongSwanServiceConnection, Context.BIND_AUTO_CREATE);

  }



  @Override
  protected void onPause() {
    super.onPause();
    try {
      // Callbacks are detached before unbinding so that service events arriving during teardown do
      // not reach a paused activity.
      if (mProxyService != null) mProxyService.unregisterCallback();
      unbindService(mProxyServiceConnection);
    } catch (Exception ex) {

    }
    try {
      if (mDigitalResistanceService != null) mDigitalResistanceService.unregisterCallback();
      unbindService(mDigitalResistanceConnection);
    } catch (Exception ex) {

    }
    // Removes every pending tick, including both chains started by onCreate and onResume.
    mDurationTimer.removeCallbacks(onTimerTick);
    try {
      VpnStatus.removeStateListener(stateListener);
    } catch (Exception e) {
    }
    try {
      mCiscoConnector.unbind();
    } catch (Exception e) {
    }
    try {
      unbindService(mOpenVPNServiceConnection);
    } catch (Exception e) {
    }
    try {
      mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
    } catch (Exception ex) {

    }
    // Unlike the calls above, this unbind is not inside a try block.
    unbindService(mStrongSwanServiceConnection);
  }

  @Override
  public void onProxyVPNServiceMessage(String message, String event) {
    // The proxy service's not-connected event closes the screen only for the "tikplus" and
    // "stunnel" protocols.
    if (event.equals("EVENT_NOTCONNECTED")) {
      if ((getLastService().toLowerCase().equals("tikplus")) || (getLastService().toLowerCase().equals("stunnel"))) {
        showNotConnected();
      }
    }
  }

  @Override
  public void onResistanceServiceMessage(String message, String event) {
    // The resistance service's not-connected event closes the screen only for the "socks5"
    // protocol.
    if (event.equals("EVENT_NOTCONNECTED")) {
      if (getLastService().toLowerCase().equals("socks5")) {
        showNotConnected();
      }
    }
  }
}
