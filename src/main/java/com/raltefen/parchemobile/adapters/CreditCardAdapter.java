/*
 * Lists credit cards in a RecyclerView, marking one row as selected and each expired card. The
 * constructor wires everything: it installs a swipe-to-dismiss touch listener, sets itself as the
 * adapter and adds itself as an item touch listener. A swipe on a row reports that card through
 * OnCardSelectedListener. A single tap, caught by the row holder's GestureDetector in
 * onInterceptTouchEvent, asks the CreditCardListener for that card's options. No method here
 * changes the list or the selected position after construction.
 */
package com.raltefen.parchemobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.listeners.CreditCardListener;
import com.raltefen.parchemobile.listeners.SwipeDismissTouchListener;
import com.raltefen.parchemobile.models.api.CreditCard;

import java.util.List;

/**
 * Adapter class used to show a list of credit cards.
 */
public class CreditCardAdapter extends RecyclerView.Adapter
        implements RecyclerView.OnItemTouchListener, SwipeDismissTouchListener.DismissCallback {

    /**
     * Read by position on bind, swipe and tap; null is treated as an empty list by getItemCount.
     */
    private List<CreditCard> cards;
    private OnCardSelectedListener cardSelectionListener;
    private CreditCardListener cardActionListener;
    /**
     * Row index that shows the selected icon; a value outside the list, such as -1, marks no row.
     */
    private int selectedPosition;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCard((CreditCardViewHolder) holder, position);
    }

    /**
     * Throws, so an adapter cannot exist without its list and RecyclerView wiring.
     */
    public CreditCardAdapter() {
        throw new UnsupportedOperationException("Please use the constructor with parameters!");
    }

    public CreditCardAdapter(List<CreditCard> cards, int selectedPosition, RecyclerView recyclerView,
                             CreditCardListener cardActionListener, OnCardSelectedListener cardSelectionListener) {
        this.cards = cards;
        this.selectedPosition = selectedPosition;
        this.cardActionListener = cardActionListener;
        this.cardSelectionListener = cardSelectionListener;

        // Set swipe to dismiss on this recyclerview
        SwipeDismissTouchListener touchListener = new SwipeDismissTouchListener(recyclerView, this);
        recyclerView.setOnTouchListener(touchListener);
        recyclerView.setOnScrollListener(touchListener.createScrollListener());

        // Set listeners
        recyclerView.setAdapter(this);
        // This registration is what routes each touch to onInterceptTouchEvent and so to the tap
        // handling.
        recyclerView.addOnItemTouchListener(this);
    }

    /**
     * Inflates row_credit_card with the parent for layout params but without attaching it, since
     * RecyclerView attaches rows itself.
     */
    public CreditCardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        CreditCardViewHolder holder = null;

        //Get the parent's context
        Context ctx= parent.getContext();

        //Get an inflater using this context
        LayoutInflater inflater = LayoutInflater.from(ctx);

        // Inflate the view
        View v = inflater.inflate(R.layout.row_credit_card, parent, false);
        holder = new CreditCardViewHolder(v);

        return holder;
    }

    public void bindCard(CreditCardViewHolder holder, int position) {
        CreditCard card = cards.get(position);

        // card.name is the nickname; when it is empty, the holder shows the last four digits in
        // its place.
        holder.bindCardInfo(card.last_4, card.name);

        if (position == selectedPosition) {
            holder.setSelectedIndicator(true);
        } else {
            holder.setSelectedIndicator(false);
        }

        holder.setCardIcon(CreditCard.resourceIDForCardType(card.getCardType()));
        // INVISIBLE rather than GONE keeps the label's space, so the row layout is the same
        // whether the card is expired or not.
        holder.mExpiredLabel.setVisibility(card.is_expired ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return cards == null ? 0 : cards.size();
    }

    @Override
    public boolean canDismiss(int position) {
        // All items can be dismissed
        return true;
    }

    @Override
    public void onDismissed(RecyclerView view, int[] positions) {
        // Exactly one dismissed position is expected; any other count only logs an error and
        // reports no card.
        if (positions.length != 1) {
            // We should have exactly 1 item to be selected
            ParcheApplication.logError("Length should never be more than one!");
        } else {
            int position = positions[0];
            CreditCard card = cards.get(position);
            // A swipe selects the card rather than deleting it; this adapter never removes it from
            // the list.
            cardSelectionListener.onCardSelected(card);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // Finds the row under the touch and feeds every event to that row's gesture detector,
        // which reports true only for a single tap-up.
        View view = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
        if (view != null) {
            CreditCardViewHolder holder = (CreditCardViewHolder) recyclerView.getChildViewHolder(view);
            boolean handled = holder.handleTouch(motionEvent);
            if (handled && this.cardActionListener != null) {
                // Report the tapped card
                int position = recyclerView.getChildAdapterPosition(view);
                cardActionListener.onCardOptionsRequested(cards.get(position));
            }
        }
        // Always false, so the RecyclerView never hands the gesture to onTouchEvent and normal
        // scrolling continues.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        // Do nothing.
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {
        // Do nothing.
    }

    /**
     * Receives the card whose row was swiped away.
     */
    public interface OnCardSelectedListener {
        void onCardSelected(CreditCard card);
    }

    public class CreditCardViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.row_credit_card_textview) TextView mCardNumberTextView;
        @Bind(R.id.row_credit_card_nickname) TextView mNickname;
        @Bind(R.id.row_credit_card_card_icon) ImageView mCardIconImageView;
        @Bind(R.id.row_credit_card_selected_icon) ImageView mSelectedIconImageView;
        @Bind(R.id.row_credit_card_expired) View mExpiredLabel;

        /**
         * Its listener returns true only from onSingleTapUp, so handleTouch is true on the up
         * event of a single tap and false for other events.
         */
        private GestureDetector gestureDetector;

        public CreditCardViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            gestureDetector = new GestureDetector(itemView.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Eat it
                    return true;
                }
            });
        }

        public boolean handleTouch(MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        /**
         * With a null or empty label, the number view is GONE and the nickname view shows the
         * digits, e.g. ("4242", "") shows only "4242"; with the label "Work" both views show.
         */
        public void bindCardInfo(String lastFourDigits, String cardLabel) {
            if (TextUtils.isEmpty(cardLabel)) {
                mCardNumberTextView.setVisibility(View.GONE);
                mNickname.setText(lastFourDigits);
            } else {
                mCardNumberTextView.setVisibility(View.VISIBLE);
                mCardNumberTextView.setText(lastFourDigits);
                mNickname.setText(cardLabel);
            }
        }

        public void setCardIcon(int iconRes) {
            mCardIconImageView.setImageResource(iconRes);
        }

        /**
         * INVISIBLE keeps the icon's space, so the text does not shift when the selection changes.
         */
        public void setSelectedIndicator(boolean showIndicator) {
            if (showIndicator) {
                mSelectedIconImageView.setVisibility(View.VISIBLE);
            } else {
                mSelectedIconImageView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
