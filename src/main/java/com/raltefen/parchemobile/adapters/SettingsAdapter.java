/*
 * Shows the settings entries built by SettingsItem in a RecyclerView and turns a tap on a row into
 * one call on a SettingsListener. The create factory sets both the item list and the listener, and
 * getItemCount and the click handler rely on both being set. Every row inflates the same layout.
 * Binding sets the title and hides the divider only on the final row. Taps are handled by the
 * inner view holder, which reads the adapter's items and listener when the click happens.
 */
package com.raltefen.parchemobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.models.ui.SettingsItem;

import java.util.List;

/**
 * Adapter for setting list.
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingsViewHolder> {

    private List<SettingsItem> items;
    private SettingsListener listener;


    /**
     * Rejects a null listener up front, since every row tap calls into it; the items are built
     * from the given context by SettingsItem.
     */
    public static SettingsAdapter create(SettingsListener settingsListener, Context context) {

        if(settingsListener == null) {
            throw new UnsupportedOperationException("Settings Listener cannot be null!");
        }

        SettingsAdapter adapter = new SettingsAdapter();

        adapter.listener = settingsListener;
        adapter.items = SettingsItem.buildSettingsItems(context);

        return adapter;
    }

    @Override
    public SettingsViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(SettingsViewHolder settingsViewHolder, int i) {
        bindRow(settingsViewHolder, i);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The view type is ignored, so every row uses row_settings. Passing false for attachToRoot
     * lets the RecyclerView add the view itself while the parent still supplies its layout params.
     */
    public SettingsViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_settings, parent, false);
        return new SettingsViewHolder(view);
    }

    /**
     * Sets the title from a string resource, and passes true to setDividerHidden only for the
     * last position.
     */
    public void bindRow(SettingsViewHolder holder, int position) {
        holder.setName(items.get(position).getTitleRes());
        // Example: with 5 items only position 4 hides its divider. Both branches are needed
        // because holders are recycled, so a holder last used for the final row must show its
        // divider again when rebound elsewhere.
        if(position == getItemCount() - 1 ) {
            holder.setDividerHidden(true);
        } else {
            holder.setDividerHidden(false);
        }
    }

    /**
     * Non-static so that onClick can reach the adapter's items and listener.
     */
    public class SettingsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        @Bind(R.id.settings_row_textview)
        TextView mNameTextView;

        @Bind(R.id.settings_row_divider)
        View mDividerView;

        public SettingsViewHolder(View itemView) {
            super(itemView);
            // The whole row is the click target, not just the text.
            itemView.setOnClickListener(this);
            ButterKnife.bind(this, itemView);
        }

        public void setName(int nameStringId) {
            mNameTextView.setText(nameStringId);
        }

        /**
         * INVISIBLE rather than GONE keeps the divider's space, so the last row keeps the same
         * height as the others.
         */
        public void setDividerHidden(boolean hidden) {
            if(hidden) {
                mDividerView.setVisibility(View.INVISIBLE);
            } else {
                mDividerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            // The position is read when the click happens, not stored at bind time, so it follows
            // the row's current place in the adapter.
            int position = getAdapterPosition();

            SettingsItem item = items.get(position);
            // The item type selects the listener action
            switch(item.getType()) {
                // Only types 1 and 3 pass string resource ids taken from the item; the other
                // actions carry no data.
                case 1:
                    listener.openUrl(item.getUrlRes());
                    break;
                case 2:
                    listener.rateApp();
                    break;
                case 3:
                    listener.emailSupport(item.getSubjectRes(), item.getBodyRes());
                    break;
                case 4:
                    listener.openShare();
                    break;
                case 5:
                    listener.showLogoutDialog();
                    break;
                case 6:
                    listener.openAbout();
                    break;
                case 7:
                    listener.openInstructions();
                    break;
                // Unknown types are logged rather than thrown, so a tap on such a row does nothing
                // else.
                default:
                    ParcheApplication.logError("Unknown action type " + item.getType());
                    break;
            }
        }
    }

    /**
     * Each method matches one item type in onClick; the int arguments are string resource ids, not
     * text.
     */
    public interface SettingsListener {
        void openUrl(int urlStringId);
        void rateApp();
        void emailSupport(int subjectLine, int body);
        void showLogoutDialog();
        void openShare();
        void openAbout();
        void openInstructions();
    }
}
