/*
 * Supplies the format groups the image decoder searches for: one-dimensional product and
 * industrial codes, QR alone, and Data Matrix alone. Each call builds a new EnumSet, so a caller
 * can change or merge the set it gets without affecting any other caller.
 */
package com.quadania.barcode.decode;

import com.google.zxing.BarcodeFormat;

import java.util.EnumSet;
import java.util.Set;

/** The groups of formats that the image decoder looks for. */
public final class DecodeFormatManager {

    private DecodeFormatManager() {
    }

    /** One-dimensional product and industrial codes. */
    public static Set<BarcodeFormat> getBarCodeFormats() {
        return EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
                BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);
    }

    public static Set<BarcodeFormat> getQrCodeFormats() {
        return EnumSet.of(BarcodeFormat.QR_CODE);
    }

    public static Set<BarcodeFormat> getDataMatrixFormats() {
        return EnumSet.of(BarcodeFormat.DATA_MATRIX);
    }
}
