/*
 * Shows the installed apps for per-app selection. onCreate puts up a blocking progress dialog,
 * then loads and sorts the packages on a background thread through AsyncTask.execute. Back on the
 * UI thread it builds a PerAppAdapter and dismisses the dialog. The toolbar menu forwards
 * check-all and uncheck-all to that adapter once it exists.
 */
package com.lanbetro.Activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbetro.Adapters.PerAppAdapter;
import com.lanbetro.R;
import com.lanbetro.Utils.InstalledPackage;
import com.lanbetro.Utils.PerAppTools;

import java.util.Collections;
import java.util.List;

public class PerAppActivity extends AppCompatActivity {

    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Null until the background load finishes, which is why both menu handlers check it first.
     */
    private PerAppAdapter mRecyclerViewAdapter;
    private ProgressDialog mLoadingDialog;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_per_app);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());


        mRecyclerView = findViewById(R.id.recycler_apps);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Not cancelable, so the user cannot reach an empty list while the load runs.
        mLoadingDialog = new ProgressDialog(this, R.style.VPNProgress);
        mLoadingDialog.setMessage("درحال دریافت لیست برنامه های نصب شده");
        mLoadingDialog.setCancelable(false);
        mLoadingDialog.setIndeterminate(true);
        mLoadingDialog.show();

        AsyncTask.execute(() -> {

            // Querying installed packages runs off the main thread so the UI stays responsive; the
            // false argument is passed straight through to getInstalledApps.
            List<InstalledPackage> apps = PerAppTools.getInstalledApps(PerAppActivity.this, false);
            // Sorting by appname ignores case, so "alpha", "Beta" and "charlie" stay in that order
            // instead of capitals sorting first.
            Collections.sort(apps, (o1, o2) -> o1.appname.compareToIgnoreCase(o2.appname));
            // The adapter and the RecyclerView may only be touched on the UI thread.
            runOnUiThread(() -> {
                mRecyclerViewAdapter = new PerAppAdapter(PerAppActivity.this, apps);
                mRecyclerView.setAdapter(mRecyclerViewAdapter);
                mLoadingDialog.dismiss();
            });

        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the activity closing before the load finishes, so the dialog does not outlive its
        // window.
        if (mLoadingDialog.isShowing())
            mLoadingDialog.dismiss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.per_app_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.nav_checkall:
                // A selection made before the adapter exists is ignored.
                if (mRecyclerViewAdapter != null) mRecyclerViewAdapter.checkAll();
                break;
            case R.id.nav_uncheckall:
                if (mRecyclerViewAdapter != null) mRecyclerViewAdapter.uncheckAll();
                break;
        }
        // Every item is still passed on, so the framework handles any item not matched above.
        return super.onOptionsItemSelected(item);
    }
}
