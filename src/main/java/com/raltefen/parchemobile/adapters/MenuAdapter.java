/*
 * Supplies the drawer's rows: a header row with the current customer's name when a user is stored,
 * then the DrawerMenuItem rows. Outside this class, positions are item indexes that skip the
 * header. selectedPosition, click callbacks, getItem and positionOfItem all use them, while
 * RecyclerView positions include the header and are shifted by headerCount on bind. The create
 * factory must be used, since it supplies the preferences and builds the items that getItemCount
 * needs.
 */
package com.raltefen.parchemobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.models.api.Customer;
import com.raltefen.parchemobile.models.ui.DrawerMenuItem;

import java.util.List;
import java.util.Locale;

public class MenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<DrawerMenuItem> items;
    private OnMenuItemClickListener listener;
    private AppPreferences preferences;
    /**
     * Item index, not adapter position, of the highlighted row.
     */
    private int selectedPosition;
    /**
     * Starts at -1, a value refreshItems never sets, so the first refresh always builds the menu;
     * after that it is 1 when a user is stored, else 0.
     */
    private int headerCount = -1;

    public static MenuAdapter create(OnMenuItemClickListener listener, Context context) {
        MenuAdapter adapter = new MenuAdapter();
        adapter.listener = listener;
        adapter.preferences = AppPreferences.getInstance(context);
        // Without this call items stays null and getItemCount would fail.
        adapter.refreshItems();
        return adapter;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the items only when header presence changes, e.g. from 0 to 1 after a user is
     * stored; an unchanged state leaves the list and views untouched.
     */
    public void refreshItems() {
        int oldCount = headerCount;

        headerCount = preferences.getCurrentUser() != null ? 1 : 0;
        if (headerCount != oldCount) {
            // Rebuild the drawer menu
            items = DrawerMenuItem.buildDrawerMenu(headerCount != 0);
            notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the header row, which shows the current customer's name.
     */
    public void refreshHeader() {
        if (headerCount == 1) {
            // Row 0 is the header only when headerCount is 1, so with no user nothing is
            // refreshed.
            notifyItemChanged(0);
        }
    }

    public static interface OnMenuItemClickListener {
        void onMenuItemClicked(int position);
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.menu_header_textview) TextView mTextView;

        public HeaderViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }

        public void setHeaderText(String headerText) {
            mTextView.setText(headerText);
        }
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.menu_image_view) ImageView mImageView;
        @Bind(R.id.menu_text_view) TextView mTextView;
        @Bind(R.id.menu_highlight_view) View mHighlightView;
        @Bind(R.id.menu_divider) View mDividerView;

        private int highlightColor;

        public MenuViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
            // Resolved once per holder and reused for every highlight.
            highlightColor = v.getContext().getResources().getColor(R.color.entry_background);
        }

        public void setIcon(int iconRes) {
            mImageView.setImageResource(iconRes);
        }

        public void setTitleRes(int titleRes) {
            mTextView.setText(titleRes);
        }

        public void setHighlighted(boolean highlighted) {
            if (highlighted) {
                mHighlightView.setVisibility(View.VISIBLE);

                // Set background color
                this.itemView.setBackgroundColor(highlightColor);
            } else {
                mHighlightView.setVisibility(View.INVISIBLE);
                // Resetting to TRANSPARENT matters because a recycled row may still carry the
                // highlight color.
                this.itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        public void setDividerHidden(boolean dividerHidden) {
            if (dividerHidden) {
                mDividerView.setVisibility(View.INVISIBLE);
            } else {
                mDividerView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Get the parent's context
        Context ctx = parent.getContext();

        //Get an inflater using this context
        LayoutInflater inflater = LayoutInflater.from(ctx);

        RecyclerView.ViewHolder holder = null;
        // getItemViewType returns 0 only for row 0 with a header, so every other row gets the menu
        // row layout.
        if (viewType == 0 && headerCount != 0) {
            // Header
            View header = inflater.inflate(R.layout.header_menu, parent, false);
            holder = new HeaderViewHolder(header);
        } else {
            // Menu item
            View menuItem = inflater.inflate(R.layout.row_menu, parent, false);
            holder = new MenuViewHolder(menuItem);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0 && headerCount != 0) {
            // Bind header
            Customer customer = (Customer) preferences.getCurrentUser();
            // The stored user can be gone if refreshItems has not run since it was cleared; a
            // placeholder customer with the loading text fills the header then.
            if (customer == null) {
                customer = new Customer();
                customer.display_name = holder.itemView.getContext().getString(R.string.generic_loading);
            }
            bindHeader((HeaderViewHolder) holder, customer);
        } else {
            // Example: with a header, adapter position 3 binds items.get(2).
            DrawerMenuItem item = items.get(position - headerCount);
            bindMenuItem((MenuViewHolder) holder, item, position);
        }
    }

    @Override
    public int getItemCount() {
        // One extra row when the header is shown.
        return items.size() + headerCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && headerCount != 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Takes an item index, not an adapter position.
     */
    public DrawerMenuItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the index of the first item with this title resource, or -1 when none matches; the
     * index excludes the header.
     */
    public int positionOfItem(int titleRes) {
        int position = -1;
        for (int i=0; i<items.size(); i++) {
            DrawerMenuItem item = items.get(i);
            if (item.getTitleRes() == titleRes) {
                position = i;
                break;
            }
        }
        return position;
    }

    private void bindHeader(HeaderViewHolder holder, Customer customer) {
        // Uppercased with the device's default locale.
        holder.setHeaderText(customer.getFullName().toUpperCase(Locale.getDefault()));
    }

    private void bindMenuItem(MenuViewHolder holder, DrawerMenuItem drawerMenuItem, final int position) {
        holder.setTitleRes(drawerMenuItem.getTitleRes());
        holder.setIcon(drawerMenuItem.getIconRes());

        // selectedPosition is an item index, so the header offset is removed before comparing.
        if (position - headerCount == selectedPosition) {
            holder.setHighlighted(true);
        } else {
            holder.setHighlighted(false);
        }

        // getItemCount includes the header, so this matches the adapter's last row.
        if (position == getItemCount() - 1) {
            // Last item, should eat dividers
            holder.setDividerHidden(true);
        } else {
            holder.setDividerHidden(false);
        }

        // A new listener is set on each bind, so a recycled row reports its current position; the
        // callback receives the item index.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMenuItemClicked(position - headerCount);
                }
            }
        });
    }
}
