/*
 * Shows a paged list of open or closed tickets, chosen by showActive, as one RecyclerView. It has
 * a header row, optional loader rows above and below, and ticket rows drawn from pages kept in a
 * doubly linked list. Pages are fetched through TicketService, and FetchCallback hands each result
 * back on the main handler. There appendSection links the page in at the top or bottom and reports
 * which rows changed. Binding a loader row requests the next page in its direction, and a
 * generation counter makes callbacks issued before reset or unregister do nothing.
 */
package com.raltefen.parchemobile.fragment.history;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.api.ApiClient;
import com.raltefen.parchemobile.api.TicketService;
import com.raltefen.parchemobile.helpers.AppPreferences;
import com.raltefen.parchemobile.helpers.ItemViewHolder;
import com.raltefen.parchemobile.helpers.ParcheException;
import com.raltefen.parchemobile.models.api.Ticket;
import com.raltefen.parchemobile.models.api.TicketPage;
import com.raltefen.parchemobile.models.api.User;
import com.raltefen.parchemobile.ticket.ReloadEvent;
import com.raltefen.parchemobile.ticket.TicketAvailableEvent;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Also a Runnable: run() is the delayed reload that reloadTicket posts on the main handler.
 */
public class TicketAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Runnable {
    /**
     * Both Bundle keys are prefixed with the class name so they cannot clash with other entries in
     * the same Bundle.
     */
    private static final String EXPANDED_KEY = TicketAdapter.class.getName() + ".ei";
    private static final String TOP_KEY = TicketAdapter.class.getName() + ".tp";

    private static final NumberFormat CURRENCY_FORMAT = NumberFormat.getCurrencyInstance(Locale.US);
    private static final DateFormat TIME_FORMAT = DateFormat.getTimeInstance(DateFormat.SHORT);

    /**
     * Collapsed child rows are never removed from the adapter. Each one gets one of these shared
     * params, full width with height 0 to hide it or wrap content to show it.
     */
    private static final ViewGroup.LayoutParams WRAP_PARAMS =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private static final ViewGroup.LayoutParams HIDDEN_PARAMS =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);

    static {
        // Times are formatted in the device's short style but in UTC, so they print as UTC clock
        // times, not local ones; prices always use US currency formatting.
        TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public interface ErrorListener {
        void onError(Throwable throwable);
    }

    public interface LoadingListener {
        void onLoading(boolean loading);
    }

    /**
     * Print ids of expanded tickets. The set is restored from the Bundle only when the stored
     * value is a TreeSet; otherwise, including when there is no Bundle, it starts empty.
     */
    static class ExpandedState {
        private TreeSet<String> expandedIds;

        private ExpandedState(Bundle bundle) {
            final Serializable savedSet = bundle != null ? bundle.getSerializable(EXPANDED_KEY) : null;
            expandedIds = savedSet instanceof TreeSet ? (TreeSet<String>) savedSet : new TreeSet<String>();
        }

        private void save(Bundle outState) {
            outState.putSerializable(EXPANDED_KEY, expandedIds);
        }

        /**
         * Reports whether the id was saved as expanded.
         */
        boolean wasExpanded(String ticketId) {
            return expandedIds.contains(ticketId);
        }

        /**
         * remove returns false when the id was absent, so one call flips membership: absent ids
         * are added and present ones removed.
         */
        private void toggle(String ticketId) {
            if (!expandedIds.remove(ticketId))
                expandedIds.add(ticketId);
        }
    }

    private final TicketHistoryFragment.HistoryFragmentListener listener;
    private final boolean showActive;
    private final ExpandedState expandedState;
    private final Context context;
    private final ErrorListener errorListener;
    private final LoadingListener loadingListener;
    private final String authToken;
    /**
     * Index 0 is the topmost loaded page and index 1 the bottommost; after the first page both
     * point to the same node. sectionPageIndexes holds the zero-based page index of each. For
     * example, starting at index 3 and then loading one page above and two below gives {2, 5}.
     */
    private final PageNode[] sectionHeads = new PageNode[2];
    private final int[] sectionPageIndexes = new int[2];

    /**
     * Cursor for seekTo. currentNode is the last page visited and currentOffset is the item index
     * of its first row, so nearby lookups walk from there instead of from the top.
     */
    private PageNode currentNode;
    private int currentOffset;

    /**
     * Bit 0 of loadingMask is set while a top request is pending and bit 1 while a bottom one is.
     * itemCount counts item rows only, without the header or loader rows.
     */
    private int loadingMask;
    private int itemCount;
    private int generation;

    /**
     * The auth token is read once. With no current user it stays null, no page is ever requested
     * and getItemCount reports 0. The first page index comes from TOP_KEY in the saved state, or
     * 0.
     */
    public TicketAdapter(TicketHistoryFragment.HistoryFragmentListener listener,
                         boolean showActive,
                         Bundle savedInstanceState,
                         Context context,
                         ErrorListener errorListener,
                         LoadingListener loadingListener) {
        this.listener = listener;
        this.showActive = showActive;
        this.expandedState = new ExpandedState(savedInstanceState);
        this.context = context;
        this.errorListener = errorListener;
        this.loadingListener = loadingListener;
        final User currentUser = AppPreferences.getInstance(context).getCurrentUser();
        this.authToken = currentUser != null ? currentUser.getAuthToken(context) : null;
        ParcheApplication.register(this);
        loadSection(savedInstanceState != null ? savedInstanceState.getInt(TOP_KEY) : 0);
    }

    /**
     * Incrementing generation first makes FetchCallback.run drop any response already in flight,
     * so it cannot be linked into the new empty list. All rows are then reported gone, and loading
     * restarts at page index 0.
     */
    public void reset() {
        generation++;
        sectionHeads[0] = sectionHeads[1] = currentNode = null;
        loadingMask = 0;
        currentOffset = 0;
        itemCount = 0;
        notifyDataSetChanged();
        loadSection(0);
    }

    private void loadSection(int offset) {
        if (authToken != null) {
            // Both ends start at the same index; appendSection later moves only the end it
            // extends.
            sectionPageIndexes[0] = sectionPageIndexes[1] = offset;
            requestPage(offset, 0);
        }
    }

    /**
     * The section's bit is set before the call, so its loader row does not ask again while
     * waiting. Only top requests drive loadingListener. The service counts pages from one, so
     * index 0 is sent as page 1.
     */
    private void requestPage(int offset, int section) {
        loadingMask |= 1 << section;
        if (loadingListener != null && section == 0) {
            loadingListener.onLoading(true);
        }
        final int page = offset + 1;
        if (showActive) {
            TicketService.getOpenTickets(context, authToken, page, new FetchCallback(section));
        } else {
            TicketService.getTicketHistory(context, authToken, page, new FetchCallback(section));
        }
    }

    private void appendSection(TicketRowList page, int section) {
        loadingMask &= ~(1 << section);
        if (loadingListener != null && section == 0) {
            loadingListener.onLoading(false);
        }
        final PageNode pageNode = new PageNode(page);
        {
            final PageNode head = sectionHeads[section];
            // The first page becomes both heads and the cursor; sectionPageIndexes keeps the
            // starting offset.
            if (head == null) {
                sectionHeads[0] = sectionHeads[1] = pageNode;
                currentNode = pageNode;
            } else {
                // A new top page links down to the old top through links[1], and the old top links
                // up to it through links[0]; a bottom page is the mirror case. The index moves by
                // (section << 1) - 1, which is -1 for the top and +1 for the bottom.
                sectionHeads[section] = pageNode;
                head.links[section] = pageNode;
                pageNode.links[section ^ 1] = head;
                sectionPageIndexes[section] += (section << 1) - 1;
            }
        }
        final int size = page.size();
        if (section == 0) {
            int start;
            // Once the top page is index 0 no pages remain above it, so topMask becomes 0 and the
            // loader at position 1 is removed; the rows take its place. Otherwise the loader stays
            // at 1 and rows go in at 2. For example, a first load at index 0 with 20 rows removes
            // position 1 and inserts positions 1 to 20.
            if (sectionPageIndexes[0] == 0) {
                start = 1;
                notifyItemRemoved(1);
            } else {
                start = 2;
            }
            notifyItemRangeInserted(start, size);
        } else {
            // Read after the head moved but before itemCount grows: the old rows, plus the new
            // bottom loader when the new page is not the last, so start is the old loader's place.
            // The rows take that place; the loader goes, or moves below them and is bound again,
            // so it asks for the next page.
            final int start = getItemCount() - (page.isLastPage() ? 0 : 1);
            if (page.isLastPage())
                notifyItemRemoved(start);
            else
                notifyItemChanged(start);
            notifyItemRangeInserted(start, size);
        }
        itemCount += size;
    }

    public void saveState(Bundle outState) {
        expandedState.save(outState);
    }

    /**
     * Types are 0 header, 1 ticket with an establishment name, 2 ticket without one (a
     * sub-ticket), 3 overnight line, 4 one-time expansion and 5 loader. Position 0 is always the
     * header. A top loader sits at 1, and a bottom loader is the last row while the bottom page is
     * not the last page.
     */
    @Override
    public int getItemViewType(int position) {
        int result;
        do {
            if (position == 0) {
                result = 0;
                break;
            }
            // topMask is 1 when the top loader row is present: while a top request is pending, or
            // when pages exist above the top loaded one.
            int topMask = loadingMask & 1;
            if (topMask == 0 && sectionPageIndexes[0] != 0)
                topMask = 1;
            if (topMask == position) {
                result = 5;
                break;
            }
            if (sectionHeads[1] != null
                    && !sectionHeads[1].page.isLastPage()
                    && position == getItemCount() - 1) {
                result = 5;
                break;
            }
            // Skipping the header and any top loader gives the item index; for example, with a top
            // loader, position 5 becomes item 3.
            position -= topMask + 1;
            seekTo(position);
            // position - currentOffset is the row within the page the cursor landed on.
            final Object item = currentNode.page.getItem(position - currentOffset);
            if (item instanceof Ticket) {
                result = ((Ticket) item).establishment_name != null ? 1 : 2;
                break;
            } else if (item == TicketType.TYPE_OVERNIGHT_LINE) {
                result = 3;
                break;
            } else if (item == TicketType.ONE_TIME_EXPANSION) {
                result = 4;
                break;
            } else {
                throw new AssertionError("Unknown entry: " + item);
            }
        } while (false);
        return result;
    }

    /**
     * Moves the cursor to the page that holds item index position. Going down, it adds each page's
     * size to currentOffset and follows links[1] until position falls inside. Going up, it follows
     * links[0] and subtracts sizes until currentOffset is at or below position. For example, with
     * pages of 20, the cursor at 0 and position 45, the offset becomes 20 and then 40, landing on
     * the third page at local row 5.
     */
    private void seekTo(int position) {
        if (position >= currentOffset) {
            int newOffset;
            do {
                newOffset = currentOffset + currentNode.page.size();
                if (position < newOffset)
                    break;
                currentOffset = newOffset;
                currentNode = currentNode.links[1];
            } while (true);
        } else {
            do {
                currentNode = currentNode.links[0];
                currentOffset -= currentNode.page.size();
            } while (position < currentOffset);
        }
    }

    /**
     * The cases match the types from getItemViewType. Sub-ticket and expansion rows get a fixed
     * highlight background when created; ticket and overnight rows set theirs on each bind.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 0: {
                final TextView headerView = (TextView) inflateRow(R.layout.row_tickets_header, parent);
                headerView.setText(parent.getContext().getText(showActive
                        ? R.string.ticket_history_active_header
                        : R.string.ticket_history_closed_header));
                holder = new ItemViewHolder(headerView);
                break;
            }
            case 1: {
                holder = new TicketViewHolder(inflateRow(R.layout.row_ticket, parent));
                break;
            }
            case 2: {
                final View itemView = inflateRow(R.layout.row_sub_ticket, parent);
                setRowBackground(itemView, createHighlightDrawable());
                holder = new SubTicketViewHolder(itemView);
                break;
            }
            case 3: {
                holder = new OvernightViewHolder(inflateRow(R.layout.row_type_overnight, parent));
                break;
            }
            case 4: {
                final View view = inflateRow(R.layout.row_ticket_expansion, parent);
                setRowBackground(view, createHighlightDrawable());
                holder = new OneTimeExpansionViewHolder(view);
                break;
            }
            case 5: {
                holder = new LoadingViewHolder(inflateRow(R.layout.row_loading_ticket_history, parent));
                break;
            }
            default:
                throw new AssertionError("Unknown view type: " + viewType);
        }
        return holder;
    }

    /**
     * attachToRoot is false so the RecyclerView adds the row itself, while parent still supplies
     * the layout params.
     */
    private static View inflateRow(int layoutId, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    /**
     * Item rows receive their page and page-local index, using the same header and top-loader
     * shift as getItemViewType. A loader at position 1 is treated as the top one (section 0) and
     * any other as the bottom.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ExpandableViewHolder) {
            int topMask = loadingMask & 1;
            if (topMask == 0 && sectionPageIndexes[0] != 0)
                topMask = 1;
            seekTo(position - topMask - 1);
            ((ExpandableViewHolder) holder).bind(currentNode.page, position - topMask - 1 - currentOffset);
        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).updateLayout(position == 1 ? 0 : 1);
        }
    }

    /**
     * Item rows plus the header, one top loader when topMask is 1, and one bottom loader while the
     * bottom page is not the last. For example, 40 items with pages above and more below give 40 +
     * 1 + 1 + 1 = 43.
     */
    @Override
    public int getItemCount() {
        int result;
        do {
            if (authToken == null) {
                result = 0;
                break;
            }
            int count = itemCount;
            int topMask = loadingMask & 1;
            if (topMask == 0 && sectionPageIndexes[0] != 0)
                topMask = 1;
            count += topMask + 1;
            if (sectionHeads[1] != null && !sectionHeads[1].page.isLastPage())
                count += 1;
            result = count;
        } while (false);
        return result;
    }

    /**
     * A null date clears the text.
     */
    private static void bindDate(Date date, TextView dateView) {
        dateView.setText(date != null ? TIME_FORMAT.format(date) : null);
    }

    private static Drawable createHighlightDrawable() {
        return new ColorDrawable(ParcheApplication.getInstance().getResources()
                .getColor(R.color.white_10_percent_alpha));
    }

    /**
     * setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable.
     */
    private static void setRowBackground(View row, Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            row.setBackground(background);
        } else {
            row.setBackgroundDrawable(background);
        }
    }

    /**
     * Incrementing generation makes callbacks still in flight be ignored. The registration done in
     * the constructor is undone, and any pending delayed reload is cancelled.
     */
    public void unregister() {
        generation++;
        ParcheApplication.unregister(this);
        ParcheApplication.mainHandler.removeCallbacks(this);
    }

    /**
     * A ticket notification goes through the same delayed reload as a ReloadEvent.
     */
    @Subscribe
    public void notificationReceived(TicketAvailableEvent event) {
        reloadTicket(null);
    }

    /**
     * Each event cancels the pending reload and schedules a new one 5000 ms later, so a burst of
     * events leads to a single reset 5 s after the last one.
     */
    @Subscribe
    public void reloadTicket(ReloadEvent event) {
        ParcheApplication.mainHandler.removeCallbacks(this);
        ParcheApplication.mainHandler.postDelayed(this, 5000);
    }

    @Override
    public void run() {
        reset();
    }

    /**
     * links[0] points to the page above and links[1] to the page below, null at either end,
     * matching the sectionHeads indexes.
     */
    private class PageNode {
        final PageNode[] links = new PageNode[2];
        final TicketRowList page;

        PageNode(TicketRowList page) {
            this.page = page;
        }
    }

    /**
     * Keeps the page, the row within it, and the cursor's currentOffset at bind time.
     * onBindViewHolder has just moved the cursor to this page, so that offset is the item index of
     * the page's first row.
     */
    private class ExpandableViewHolder extends RecyclerView.ViewHolder {
        TicketRowList ticketList;
        int position;
        int offset;

        ExpandableViewHolder(View v) {
            super(v);
        }

        void bind(TicketRowList ticketList, int position) {
            this.ticketList = ticketList;
            this.position = position;
            this.offset = currentOffset;
        }

        /**
         * Flips the ticket's flag in its page and its id in expandedState, then turns the
         * page-local index back into an adapter position: add the page offset, 1 for the header,
         * and 1 when the top loader is shown. It refreshes the ticket row and the rows after it:
         * the sub-ticket count plus one for an overnight ticket, otherwise two. For example, row 3
         * of a page at offset 20 with a top loader is position 25, so a single ticket refreshes
         * rows 25 and 26.
         */
        void toggleExpansion(int position) {
            ticketList.toggleFlag(position);
            final Ticket ticket = (Ticket) ticketList.getItem(position);
            expandedState.toggle(ticket.print_id);
            position += offset + 1;
            if ((loadingMask & 1) != 0 || sectionPageIndexes[0] != 0)
                position++;
            TicketAdapter.this.notifyItemRangeChanged(position, (ticket.is_overnight ? ticket.sub_tickets.length : 1) + 1);
        }
    }

    /**
     * Shared by the main ticket row and the sub-ticket row to show the check-in time, request time
     * and duration.
     */
    abstract class BaseTicketViewHolder extends ExpandableViewHolder {
        @Bind(R.id.start_hour)
        TextView mStartHour;
        @Bind(R.id.end_hour)
        TextView mEndHour;
        @Bind(R.id.start_date)
        DateView mStartDate;
        @Bind(R.id.end_date)
        DateView mEndDate;
        @Bind(R.id.duration)
        DurationView mDuration;

        private BaseTicketViewHolder(View itemView) {
            super(itemView);
            // ButterKnife.bind uses the binder of the runtime class, so TicketViewHolder's binder
            // fills these fields through its super call.
            ButterKnife.bind(this, itemView);
        }

        /**
         * A null ticket clears the dates, hours and duration; this happens for an overnight ticket
         * with no sub-tickets.
         */
        protected void bindTicket(Ticket ticket) {
            Date checkedInAt = null;
            Date requestedAt = null;
            String duration = null;
            if (ticket != null) {
                checkedInAt = ticket.checked_in_at;
                requestedAt = ticket.requested_at;
                duration = ticket.duration;
            }
            mStartDate.setDate(checkedInAt);
            bindDate(checkedInAt, mStartHour);
            mEndDate.setDate(requestedAt);
            bindDate(requestedAt, mEndHour);
            mDuration.setDuration(duration);
        }
    }

    /**
     * Main row of a ticket. Clicking the row toggles expansion; clicking the button passes the
     * ticket to the fragment listener.
     */
    class TicketViewHolder extends BaseTicketViewHolder implements View.OnClickListener {
        @Bind(R.id.total_paid)
        TextView mTotalPaid;
        @Bind(R.id.location_name)
        TextView mLocationName;
        @Bind(R.id.rv_button)
        View mRVButton;
        @Bind(R.id.ticket_id)
        TicketIdView mId;

        private final Drawable highlightDrawable;

        private TicketViewHolder(View v) {
            super(v);
            this.highlightDrawable = createHighlightDrawable();
            v.setOnClickListener(this);
            mRVButton.setOnClickListener(this);
        }

        @Override
        public void bind(TicketRowList ticketList, int position) {
            super.bind(ticketList, position);
            final Ticket ticket = (Ticket) this.ticketList.getItem(position);
            Ticket displayedTicket;
            Drawable background;
            // An overnight ticket shows its first sub-ticket's times. It is highlighted only when
            // it has more than one sub-ticket and its flag is -2, the value under which its child
            // rows are shown.
            if (ticket.is_overnight) {
                if (ticket.sub_tickets != null && ticket.sub_tickets.length > 0) {
                    displayedTicket = ticket.sub_tickets[0];
                    background = ticket.sub_tickets.length > 1
                            && this.ticketList.getFlag(position) == -2 ? highlightDrawable : null;
                } else {
                    displayedTicket = null;
                    background = null;
                }
            } else {
                displayedTicket = ticket;
                background = this.ticketList.getFlag(position) == -2 ?
                        highlightDrawable : null;
            }
            setRowBackground(itemView, background);
            bindTicket(displayedTicket);
            mId.setTicketId(ticket.print_id);
            // Active tickets have no price or location yet. The button is enabled only while the
            // shown ticket has no requested_at. For an overnight ticket without sub-tickets the
            // expression yields this, which is non-null, so the button is disabled.
            if (ticket.is_active) {
                mTotalPaid.setText(null);
                mLocationName.setText(null);
                setButtonEnabled((ticket.is_overnight
                        ? ticket.sub_tickets != null && ticket.sub_tickets.length > 0
                        ? ticket.sub_tickets[0].requested_at
                        : this
                        : ticket.requested_at) == null);
                mRVButton.setVisibility(View.VISIBLE);
            } else {
                // Closed tickets show a total only when they are not overnight. The button is made
                // INVISIBLE rather than gone, so the row keeps its layout.
                mTotalPaid.setText(!ticket.is_overnight ? CURRENCY_FORMAT.format(ticket.total_price) : null);
                mLocationName.setText(ticket.establishment_name);
                mRVButton.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Disabling removes the click listener and dims the button instead of hiding it.
         */
        private void setButtonEnabled(final boolean enabled) {
            mRVButton.setOnClickListener(enabled ? this : null);
            mRVButton.setAlpha(enabled ? 1f : 0.6f);
        }

        @Override
        public void onClick(View view) {
            // A click on the whole row toggles expansion; the only other registered view is the
            // button.
            if (view == itemView) {
                toggleExpansion(position);
            } else {
                listener.onTicketSelected((Ticket) ticketList.getItem(position));
            }
        }
    }

    /**
     * The overnight line's flag holds the page-local index of its owning ticket. The line responds
     * to clicks and shows the highlight only when that ticket has more than one sub-ticket.
     */
    private class OvernightViewHolder extends ExpandableViewHolder implements View.OnClickListener {
        private final Drawable selectedDrawable;
        private int ownerPosition;

        private OvernightViewHolder(View v) {
            super(v);
            selectedDrawable = createHighlightDrawable();
        }

        @Override
        public void bind(TicketRowList ticketList, int position) {
            super.bind(ticketList, position);
            ownerPosition = ticketList.getFlag(position);
            final Ticket ticket = (Ticket) ticketList.getItem(ownerPosition);
            View.OnClickListener listener = null;
            Drawable background = null;
            if (ticket.sub_tickets != null && ticket.sub_tickets.length > 1) {
                listener = this;
                final int flag = ticketList.getFlag(ownerPosition);
                if (flag == -2) {
                    background = selectedDrawable;
                }
            }
            setRowBackground(itemView, background);
            itemView.setOnClickListener(listener);
        }

        @Override
        public void onClick(View v) {
            toggleExpansion(ownerPosition);
        }
    }

    /**
     * Detail row under a ticket showing its type, service charge and tip. Its flag holds the
     * owner's index, and the row has wrap height only while the owner's flag is -2; otherwise its
     * height is 0.
     */
    class OneTimeExpansionViewHolder extends ExpandableViewHolder implements View.OnClickListener {
        @Bind(R.id.type)
        TextView mType;
        @Bind(R.id.charge)
        TextView mCharge;
        @Bind(R.id.tip)
        TextView mTip;
        private int ownerPosition;

        private OneTimeExpansionViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            view.setOnClickListener(this);
        }

        @Override
        public void bind(TicketRowList ticketList, int position) {
            super.bind(ticketList, position);
            ownerPosition = ticketList.getFlag(position);
            final ViewGroup.LayoutParams layout;
            if (ticketList.getFlag(ownerPosition) == -2) {
                layout = WRAP_PARAMS;
                final Ticket ticket = (Ticket) ticketList.getItem(ownerPosition);
                String type = ticket.ticket_type;
                // A null or empty type falls back to a fixed label.
                if (TextUtils.isEmpty(type))
                    type = "Acme";
                mType.setText(itemView.getContext().getString(R.string.ticket_type_line, type));
                mCharge.setText(itemView.getContext().getString(R.string.charge_line,
                        CURRENCY_FORMAT.format(ticket.service_charge)));
                // tip is a string parsed as a float, and 0 when absent.
                mTip.setText(itemView.getContext().getString(R.string.tip_line,
                        CURRENCY_FORMAT.format(ticket.tip != null
                                ? Float.parseFloat(ticket.tip)
                                : 0)));
            } else {
                layout = HIDDEN_PARAMS;
            }
            itemView.setLayoutParams(layout);
        }

        @Override
        public void onClick(View view) {
            toggleExpansion(ownerPosition);
        }
    }

    /**
     * One sub-ticket of an overnight ticket. Its flag leads to the owner, whose flag decides
     * visibility, and the fields are bound only while the row is shown. A click toggles the owner.
     */
    private class SubTicketViewHolder extends BaseTicketViewHolder implements View.OnClickListener {
        private SubTicketViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
        }

        @Override
        public void bind(TicketRowList ticketList, int position) {
            super.bind(ticketList, position);
            ViewGroup.LayoutParams params;
            if (ticketList.getFlag(ticketList.getFlag(position)) == -2) {
                params = WRAP_PARAMS;
            } else {
                params = HIDDEN_PARAMS;
            }
            if (params == WRAP_PARAMS) {
                bindTicket((Ticket) ticketList.getItem(position));
            }
            itemView.setLayoutParams(params);
        }

        @Override
        public void onClick(View view) {
            toggleExpansion(ticketList.getFlag(position));
        }
    }

    /**
     * updateLayout gives the top loader zero height when a loadingListener exists, since that
     * listener is told about top loading instead. The bottom loader always has wrap height.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View v) {
            super(v);
        }

        void updateLayout(int section) {
            itemView.setLayoutParams(section == 0 && loadingListener != null ? HIDDEN_PARAMS : WRAP_PARAMS);
            if ((loadingMask & (1 << section)) == 0) {
                // The top row requests sectionPageIndexes[0] - 1 and the bottom row
                // sectionPageIndexes[1] + 1. With {2, 5} that is index 1 (page 2) above and index 6
                // (page 7) below.
                requestPage(sectionPageIndexes[section] + (section << 1) - 1, section);
            }
        }
    }

    /**
     * The generation is captured when the request is made.
     */
    private class FetchCallback implements ApiClient.ApiCallback<TicketPage>, Runnable {
        private final int section;
        private final int generation;
        /**
         * Holds the TicketPage on success or the ParcheException on failure until run executes on
         * the main handler.
         */
        private Object result;

        private FetchCallback(int section) {
            this.generation = TicketAdapter.this.generation;
            this.section = section;
        }

        /**
         * Both outcomes are posted to the main handler, so appendSection and errorListener run
         * there whatever thread called back.
         */
        @Override
        public void onSuccess(TicketPage result) {
            this.result = result;
            ParcheApplication.mainHandler.post(this);
        }

        @Override
        public void onFailure(ParcheException th) {
            this.result = th;
            ParcheApplication.mainHandler.post(this);
        }

        @Override
        public void run() {
            // A different generation means reset or unregister happened after the request was
            // made, so the result is dropped.
            if (generation == TicketAdapter.this.generation) {
                if (result instanceof TicketPage) {
                    appendSection(new TicketRowList((TicketPage) result, expandedState), section);
                } else if (errorListener != null) {
                    errorListener.onError((Throwable) result);
                }
            }
        }
    }
}
