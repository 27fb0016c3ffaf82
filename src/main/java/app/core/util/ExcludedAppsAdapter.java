/*
 * Lists apps as check boxes below a fixed header so the user can mark packages to exclude.
 * Position 0 is always the header and position p maps to apps.get(p - 1), so an empty apps list
 * shows only the header. Each bound row gets a kind-0 CheckedChangeListener that writes back into
 * excludedPackages and reads smartModeToggle when it reports the change.
 */
package app.core.util;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.norlanor.FlowActivity;
import app.norlanor.R;

import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.HashSet;

import com.google.android.material.materialswitch.MaterialSwitch;

// One header row (headerView) followed by one check box per app; checked
// apps are kept in excludedPackages. Two view types: TYPE_HEADER=0, TYPE_APP=1.
public final class ExcludedAppsAdapter extends RecyclerView.Adapter {

    public final FlowActivity activity;
    public final LinearLayout headerView;
    /**
     * Same instance the caller passed in; binding reads it to set each box's state, and row
     * listeners mutate it.
     */
    public final HashSet<String> excludedPackages;
    public final MaterialSwitch smartModeToggle;
    /**
     * Starts empty; only items added here get rows.
     */
    public final ArrayList<AppItem> apps;

    public ExcludedAppsAdapter(
            FlowActivity activity,
            LinearLayout headerView,
            HashSet<String> excludedPackages,
            MaterialSwitch smartModeToggle) {
        super();
        this.apps = new ArrayList<>();
        this.activity = activity;
        this.headerView = headerView;
        this.excludedPackages = excludedPackages;
        this.smartModeToggle = smartModeToggle;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_APP;
    }

    @Override
    public int getItemCount() {
        return 1 + this.apps.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            // The single headerView instance is reused; width -1 and height -2 mean match-parent
            // and wrap-content.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(-1, -2);
            this.headerView.setLayoutParams(lp);
            return new SingleViewHolder(this.headerView);
        }
        MaterialCheckBox checkbox = new MaterialCheckBox(this.activity, null);
        checkbox.setMinHeight(this.activity.dp(56));
        checkbox.setTextColor(this.activity.getColor(R.color.text_primary));
        checkbox.setTextSize(16.0f);
        ViewGroup.MarginLayoutParams checkboxParams = new RecyclerView.LayoutParams(-1, -2);
        checkboxParams.setMargins(this.activity.dp(24), this.activity.dp(16), this.activity.dp(24), this.activity.dp(16));
        checkbox.setLayoutParams(checkboxParams);
        return new SingleViewHolder(checkbox);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header has nothing to bind.
        if (position == 0) {
            return;
        }
        AppItem item = (AppItem)this.apps.get(position - 1);
        CheckBox checkbox = (CheckBox)holder.itemView;
        // Detaching the old listener first matters for recycled boxes: otherwise setChecked below
        // would fire the previous row's listener, editing the wrong package and logging an extra
        // event.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setText(item.label);
        checkbox.setChecked(this.excludedPackages.contains(item.packageName));
        checkbox.setOnCheckedChangeListener(new CheckedChangeListener(this, 0, item));
    }

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_APP = 1;

}
