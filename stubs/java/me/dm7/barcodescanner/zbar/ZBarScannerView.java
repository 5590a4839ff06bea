// Stand-in for the ZBar scanner view (me.dm7 barcodescanner): the camera device and ZBar's Android-only native decoder are absent here. An empty FrameLayout that keeps the scanner settings; a test or a try hands it the text the camera would have seen through scan(String), which reaches the result handler only while the camera is started, as on a device.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.List;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler mResultHandler;
    private List<BarcodeFormat> mFormats;
    private boolean mCameraStarted;
    private boolean mPreviewStopped;
    private boolean mFlash;
    private boolean mAutoFocus = true;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        mFormats = formats;
    }

    public void startCamera() {
        mCameraStarted = true;
        mPreviewStopped = false;
    }

    public void stopCamera() {
        mCameraStarted = false;
    }

    public void setFlash(boolean flag) {
        mFlash = flag;
    }

    public boolean getFlash() {
        return mFlash;
    }

    public void setAutoFocus(boolean state) {
        mAutoFocus = state;
    }

    /**
     * Stand-in hook (not in the real API): the camera sees a QR code holding contents. As in the
     * real view, the code is decoded only while the camera is started and QR codes are among the
     * formats, and the preview stops after a result until the camera is started again.
     *
     * @return true if the result handler got the result.
     */
    public boolean scan(String contents) {
        if (!mCameraStarted || mPreviewStopped || mResultHandler == null) {
            return false;
        }
        List<BarcodeFormat> formats = mFormats != null ? mFormats : BarcodeFormat.ALL_FORMATS;
        if (!formats.contains(BarcodeFormat.QRCODE)) {
            return false;
        }
        Result result = new Result();
        result.setContents(contents);
        result.setBarcodeFormat(BarcodeFormat.QRCODE);
        mPreviewStopped = true;
        mResultHandler.handleResult(result);
        return true;
    }

    /** Stand-in hook (not in the real API): whether the camera is started. */
    public boolean isCameraStarted() {
        return mCameraStarted;
    }
}
