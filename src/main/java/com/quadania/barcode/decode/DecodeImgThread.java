/*
 * Decodes a barcode, QR code or Data Matrix symbol from an image file on a worker thread. run
 * loads the file downsampled toward 400 by 400 pixels and limits a MultiFormatReader to the three
 * format groups from DecodeFormatManager. It then calls the callback on this same thread.
 */
package com.quadania.barcode.decode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class DecodeImgThread extends Thread {
    private String imgPath;
    private DecodeImgCallback callback;
    private Bitmap scanBitmap;
    public DecodeImgThread(String imgPath, DecodeImgCallback callback) {
        this.imgPath = imgPath;
        this.callback = callback;
    }
    @Override
    public void run() {
        super.run();
        // An empty path or a null callback ends the thread without any callback.
        if (!TextUtils.isEmpty(this.imgPath) && this.callback != null) {
            Bitmap bitmap = getBitmap(this.imgPath, 400, 400);
            MultiFormatReader multiFormatReader = new MultiFormatReader();
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            Collection<BarcodeFormat> decodeFormats = new ArrayList<>();
            decodeFormats.addAll(DecodeFormatManager.getBarCodeFormats());
            decodeFormats.addAll(DecodeFormatManager.getQrCodeFormats());
            decodeFormats.addAll(DecodeFormatManager.getDataMatrixFormats());
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
            multiFormatReader.setHints(hints);
            Result rawResult = null;
            // A file that cannot be decoded gives a null bitmap, so the source constructor throws
            // here. That case and a reader finding no symbol both end in onImageDecodeFailed.
            try {
                rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new BitmapLuminanceSource(bitmap))));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (rawResult != null) {
                this.callback.onImageDecodeSuccess(rawResult);
            } else {
                this.callback.onImageDecodeFailed();
            }
        }
    }
    private static Bitmap getBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight, so the sample size is chosen before
        // any pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
    private static int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
        int inSampleSize = 1;
        int w = options.outWidth;
        int h = options.outHeight;
        // Halves the size while both halved sides stay at least the target, so the result is a
        // power of two. Example: 1600x1200 toward 400x400 gives 800x600, which passes, so 2; then
        // 400 passes but 300 fails, so 2 is returned.
        while (true) {
            w >>= 1;
            if (w >= width && (h >>= 1) >= height) {
                inSampleSize <<= 1;
            } else {
                return inSampleSize;
            }
        }
    }
}
