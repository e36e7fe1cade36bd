/*
 * Reports an image decode's outcome: a ZXing Result, or a failure with no details.
 */
package com.quadania.barcode.decode;

import com.google.zxing.Result;

public interface DecodeImgCallback {
    void onImageDecodeSuccess(Result result);
    void onImageDecodeFailed();
}
