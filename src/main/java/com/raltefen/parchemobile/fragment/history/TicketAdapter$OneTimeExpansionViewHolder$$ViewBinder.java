/*
 * Binds the type, charge and tip text views of the one-time expansion row by id, failing if any is
 * missing from the layout, and nulls all three in unbind. The holder's own constructor triggers
 * this through ButterKnife.bind.
 */
package com.raltefen.parchemobile.fragment.history;

import android.view.View;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

public class TicketAdapter$OneTimeExpansionViewHolder$$ViewBinder<T extends TicketAdapter.OneTimeExpansionViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.type, "field 'mType'");
    target.mType = finder.castView(view, R.id.type, "field 'mType'");
    view = finder.findRequiredView(source, R.id.charge, "field 'mCharge'");
    target.mCharge = finder.castView(view, R.id.charge, "field 'mCharge'");
    view = finder.findRequiredView(source, R.id.tip, "field 'mTip'");
    target.mTip = finder.castView(view, R.id.tip, "field 'mTip'");
  }

  @Override public void unbind(T target) {
    target.mType = null;
    target.mCharge = null;
    target.mTip = null;
  }
}
