package app.core.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

// View holder with no extra state; ExcludedAppsAdapter uses it for the header
// row and for the app rows.
public final class SingleViewHolder extends RecyclerView.ViewHolder {

    /**
     * Holds only itemView. The adapter casts itemView back to the row type it created.
     */
    public SingleViewHolder(View itemView) {
        super(itemView);
    }

}
