/*
 * Checks that DecodeImgThread reads a barcode from an image file path and reports through
 * DecodeImgCallback. Each image is drawn with native graphics, written as a PNG to a temporary
 * file, and the thread is started and joined so the callback has run before the answer is read. A
 * rendered QR code decodes to its text, and a plain white image makes the thread call the failure
 * callback.
 */
package com.quadania.barcode.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode makes Bitmap hold and compress real pixel data, which the decoder then
 * reads back from the file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecodeImgThreadTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String decode(Bitmap image) throws Exception {
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect and the file keeps
            // every pixel exactly.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // "no callback" differs from both outcomes, so a thread that calls neither method fails
        // both tests visibly.
        final String[] answer = {"no callback"};
        DecodeImgThread thread = new DecodeImgThread(file.getPath(), new DecodeImgCallback() {
            @Override
            public void onImageDecodeSuccess(Result result) {
                answer[0] = result.getText();
            }

            @Override
            public void onImageDecodeFailed() {
                answer[0] = null;
            }
        });
        thread.start();
        // The callback runs on the decode thread, and join makes its write to answer visible
        // before it is read.
        thread.join();
        return answer[0];
    }

    @Test
    public void qrCodeImageDecodesToItsText() throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode("https://example.com/bob?id=42", BarcodeFormat.QR_CODE, 300, 300);
        // The bitmap is the same 300 by 300 size as the matrix, so each pixel maps to one matrix
        // cell.
        Bitmap image = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Set cells are drawn black and unset cells white, giving dark modules on a light
                // background.
                image.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        assertEquals("https://example.com/bob?id=42", decode(image));
    }

    @Test
    public void imageWithNoCodeFails() throws Exception {
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        assertNull(decode(blank));
    }
}
