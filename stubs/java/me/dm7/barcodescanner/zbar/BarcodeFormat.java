// Stand-in for the ZBar scanner library's BarcodeFormat (me.dm7 barcodescanner): the ZBar native decoder is absent here; the format constants the app uses.
package me.dm7.barcodescanner.zbar;

import java.util.ArrayList;
import java.util.List;

public class BarcodeFormat {
    private final int mId;
    private final String mName;

    public static final BarcodeFormat NONE = new BarcodeFormat(0, "NONE");
    public static final BarcodeFormat QRCODE = new BarcodeFormat(64, "QRCODE");

    public static final List<BarcodeFormat> ALL_FORMATS = new ArrayList<BarcodeFormat>();

    static {
        ALL_FORMATS.add(QRCODE);
    }

    public BarcodeFormat(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
