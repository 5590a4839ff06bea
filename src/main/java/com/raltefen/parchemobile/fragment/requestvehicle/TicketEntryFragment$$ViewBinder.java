/*
 * Wires TicketEntryFragment's view fields and two click handlers to views found in a source
 * through ButterKnife's Finder. Every lookup is optional, so a source that lacks an id leaves that
 * field null instead of failing. Each run of bind overwrites all eight fields. The fragment binds
 * a second source, its list header view, after the first, which is why it keeps its own copy of
 * mTicketsList across that second bind.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.raltefen.parchemobile.R;

public class TicketEntryFragment$$ViewBinder<T extends TicketEntryFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A missing scan button yields null, and the click listener below is then attached only when
    // the view exists.
    view = finder.findOptionalView(source, R.id.fragment_ticket_entry_scan_button, null);
    target.mScanButton = finder.castView(view, R.id.fragment_ticket_entry_scan_button, "field 'mScanButton'");
    if (view != null) {
      // DebouncingOnClickListener drops repeated taps that land in quick succession, so a burst of
      // taps calls scanTapped once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View clickedView) {
          target.scanTapped();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.fragment_ticket_entry_number_edittext, null);
    target.mTicketEntryCompound = finder.castView(view, R.id.fragment_ticket_entry_number_edittext, "field 'mTicketEntryCompound'");
    view = finder.findOptionalView(source, R.id.fragment_ticket_entry_continue_button, null);
    target.mContinueButton = finder.castView(view, R.id.fragment_ticket_entry_continue_button, "field 'mContinueButton'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View clickedView) {
          target.enterTapped();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.fragment_ticket_entry_error_textview, null);
    target.mErrorTextView = finder.castView(view, R.id.fragment_ticket_entry_error_textview, "field 'mErrorTextView'");
    view = finder.findOptionalView(source, R.id.tickets_list, null);
    target.mTicketsList = finder.castView(view, R.id.tickets_list, "field 'mTicketsList'");
    // These two fields are plain Views, so they need no cast.
    target.mPricingHeader = finder.findOptionalView(source, R.id.pricing_header, null);
    target.mHoPHeader = finder.findOptionalView(source, R.id.hop_header, null);
    view = finder.findOptionalView(source, R.id.fragment_ticket_entry_root, null);
    target.mLinearLayout = finder.castView(view, R.id.fragment_ticket_entry_root, "field 'mLinearLayout'");
  }

  /**
   * Nulls every bound field; listeners already set on the views stay attached to them.
   */
  @Override public void unbind(T target) {
    target.mScanButton = null;
    target.mTicketEntryCompound = null;
    target.mContinueButton = null;
    target.mErrorTextView = null;
    target.mTicketsList = null;
    target.mPricingHeader = null;
    target.mHoPHeader = null;
    target.mLinearLayout = null;
  }
}
