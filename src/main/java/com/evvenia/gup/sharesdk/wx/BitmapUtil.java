package com.evvenia.gup.sharesdk.wx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quadania.mobileappsdk.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Bitmap loading and compression for WeChat thumbnails and image data. */
public class BitmapUtil {
    private static final int TIMEOUT_MS = 15000;

    /** The image at url, or null when it cannot be fetched or decoded. */
    public static Bitmap decodeUrl(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The image file, sampled down while it stays at least width by height. */
    public static Bitmap decodeFile(String path, int width, int height) {
        return ImageUtils.getBitmap(path, width, height);
    }

    /** The factor that fits a w by h image within maxWidth by maxHeight, keeping its shape. */
    public static double getScale(int maxWidth, int maxHeight, int w, int h) {
        return Math.max((double) w / maxWidth, (double) h / maxHeight);
    }

    /**
     * The bitmap as JPEG, at the highest quality (in steps of ten) that fits maxSize bytes; an
     * empty array when none fits.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, int maxSize, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        while (out.size() > maxSize && quality > 10) {
            quality -= 10;
            out.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        if (needRecycle) {
            bmp.recycle();
        }
        return out.size() > maxSize ? new byte[0] : out.toByteArray();
    }
}
