/*
 * Runs the camera-based ZBar scanner while the fragment is resumed and posts each decoded QR
 * payload to the application bus as a BarcodeScannedEvent. The camera starts in onResume and stops
 * in onPause.
 */
package com.raltefen.parchemobile.fragment.requestvehicle;

import android.os.Bundle;

import butterknife.Bind;

import com.raltefen.parchemobile.ParcheApplication;
import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.fragment.BaseFragment;
import com.raltefen.parchemobile.ticket.BarcodeScannedEvent;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class TicketScanFragment extends BaseFragment implements ZBarScannerView.ResultHandler
{
	/**
	 * Assigned by TicketScanFragment$$ViewBinder.
	 */
	@Bind(R.id.barcode_scanner) ZBarScannerView mScannerView;

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		layoutResId = R.layout.fragment_ticket_scan;
	}

	@Override public void onResume()
	{
		super.onResume();
		mScannerView.setResultHandler(this);
		// Limits decoding to QR codes only.
		List<BarcodeFormat> list = new ArrayList<BarcodeFormat>();
		list.add(BarcodeFormat.QRCODE);
		mScannerView.setFormats(list);
		mScannerView.startCamera();
		mScannerView.setAutoFocus(true);
		mScannerView.setFlash(true);
	}

	@Override public void onPause()
	{
		super.onPause();
		mScannerView.stopCamera();
	}

	@Override public void handleResult(Result result)
	{
		// Hands over the raw contents; any parsing is left to the event's subscribers.
		ParcheApplication.post(new BarcodeScannedEvent(result.getContents()));
	}
}
