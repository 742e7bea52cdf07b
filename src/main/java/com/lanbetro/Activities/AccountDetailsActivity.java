/*
 * Shows the signed-in account's username, start date, expiry date and remaining days, reading the
 * dates from the shared StaticContext.User object and the username from stored preferences. When
 * no user is loaded, it returns to the splash screen instead of filling the views.
 */
package com.lanbetro.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;

import com.lanbetro.R;
import com.lanbetro.StaticContext;
import com.lanbetro.Utils.SharedPreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class AccountDetailsActivity extends AppCompatActivity {
  TextView mAccountType;
  TextView mExpireDate;
  TextView mStartDate;
  AppCompatTextView mRemainingDays;
  TextView mUsername;
  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_account_details);
    Toolbar myToolbar = findViewById(R.id.toolbar);
    setSupportActionBar(myToolbar);
    // This check must come before the views are filled, because the date fields below read
    // StaticContext.User directly.
    if (StaticContext.User == null) {
      showSplashScreen(); return;
    }
    myToolbar.setNavigationOnClickListener(v -> finish());
    mUsername = findViewById(R.id.txtUsername);
    mExpireDate = findViewById(R.id.txtExpireDate);
    mStartDate = findViewById(R.id.txtStartDate);
    mRemainingDays = findViewById(R.id.txtRemainingDays);
    mRemainingDays.setText(StaticContext.getRemainingDays());
    mUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME",""));
    try {
      // Keeps only the text before the first space, so a value made of a date, a space and a time
      // shows just the date. A missing key or a non-string value throws, and the view keeps its
      // layout text.
      mStartDate.setText(StaticContext.User.getString("FirstLogin").split(" ")[0]);
    } catch (Exception ex) {

    }
    try {
      mExpireDate.setText(StaticContext.User.getString("ExpireDate").split(" ")[0]);
    } catch (Exception ex) {

    }
  }
  void showSplashScreen() {
    Intent intent = new Intent(this, SplashScreen.class);
    // NEW_TASK with CLEAR_TOP clears any activities above an existing splash instance. finish()
    // then removes this screen so Back cannot return to it.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }
}
