/*
 * Binder for TicketScanFragment: bind looks up the barcode_scanner view in the source, failing if
 * it is missing, casts it and stores it in mScannerView; unbind sets that field back to null.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.view.View;

import butterknife.ButterKnife;

import com.raltefen.parchemobile.R;

import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class TicketScanFragment$$ViewBinder<T extends com.raltefen.parchemobile.fragment.requestvehicle.TicketScanFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.barcode_scanner, "field 'mScannerView'");
    target.mScannerView = finder.castView(view, R.id.barcode_scanner, "field 'mScannerView'");
  }

  @Override public void unbind(T target) {
    target.mScannerView = null;
  }
}
