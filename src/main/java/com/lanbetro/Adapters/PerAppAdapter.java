/*
 * Binds installed apps to rows with an icon, a name and a checkbox, where each checkbox mirrors a
 * boolean preference keyed "PER_APP_" plus the app's package name. Nothing is cached in the
 * adapter: onBindViewHolder reads the preference each time a row is shown, and each toggle writes
 * it at once. checkAll and uncheckAll write the preference for every app in the list and then
 * redraw the rows, so rows that are off screen are set too.
 */
package com.lanbetro.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lanbetro.R;
import com.lanbetro.Utils.InstalledPackage;
import com.lanbetro.Utils.SharedPreferenceHelper;

import java.util.List;

/**
 * Holds the caller's list without copying it, so rows follow that list as it stands at each bind.
 */
public class PerAppAdapter extends RecyclerView.Adapter<PerAppAdapter.ViewHolder> {

    private final Context mContext;
    private final List<InstalledPackage> mApps;

    public PerAppAdapter(Context context, List<InstalledPackage> apps) {
        mContext = context;
        mApps = apps;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;
        CheckBox check;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.img_app_icon);
            name = view.findViewById(R.id.txt_app_name);
            check = view.findViewById(R.id.chk_app);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_per_app, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        InstalledPackage app = mApps.get(position);
        holder.icon.setImageDrawable(app.icon);
        holder.name.setText(app.appname);
        // The listener is cleared before setChecked because a recycled holder still has the
        // previous app's listener; without this, showing the new state would write it into the
        // other app's preference.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setChecked(isChecked(app));
        holder.check.setOnCheckedChangeListener((button, checked) -> setChecked(app, checked));
    }

    @Override
    public int getItemCount() {
        return mApps.size();
    }

    public void checkAll() {
        setAll(true);
    }

    public void uncheckAll() {
        setAll(false);
    }

    /**
     * Writes every preference first and then notifyDataSetChanged rebinds the visible rows, which
     * read the new values back through isChecked.
     */
    private void setAll(boolean checked) {
        for (InstalledPackage app : mApps) setChecked(app, checked);
        notifyDataSetChanged();
    }

    /**
     * An app whose preference was never written reads as unchecked.
     */
    private boolean isChecked(InstalledPackage app) {
        return SharedPreferenceHelper.getSharedPreferenceBoolean(mContext, "PER_APP_" + app.pname, false);
    }

    private void setChecked(InstalledPackage app, boolean checked) {
        SharedPreferenceHelper.setSharedPreferenceBoolean(mContext, "PER_APP_" + app.pname, checked);
    }
}
