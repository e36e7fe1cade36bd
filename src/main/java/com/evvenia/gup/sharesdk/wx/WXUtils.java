/*
 * Builds compressed thumbnail bytes for WeChat shares from one of four image sources held in share
 * params. It also checks WeChat image objects and media messages against size and length limits
 * before they are sent. buildThumbData decodes the source, scales it into a bounding box unless
 * fixed dimensions are asked for, frees any bitmap it decoded itself, and compresses the scaled
 * copy under a byte cap. Both check methods return false at the first rule broken, and some
 * failures are also reported as code -4 with MPlatform.actionType.
 */
package com.evvenia.gup.sharesdk.wx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evvenia.gup.sharesdk.MShareSDK;
import com.evvenia.gup.sharesdk.controller.MPlatform;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.quadania.mobileappsdk.log.GiantSDKLog;
import com.quadania.mobileappsdk.sharesdk.GAShareParams;

import java.io.File;

public class WXUtils {

	private static final  String CLASSTAG = "WXUtils";
	private static final String TAG = "GiantSDKWX";

	/**
	 * 30 * 1024 = 30720 bytes, the compression cap used by the single-argument overload.
	 */
	public static final int THUMB_MAX_SIZE = 30 * 1024;
	/**
	 * Default 150 by 150 bounding box; local files are always decoded at this size, whatever
	 * thumb_w and thumb_h a caller passes.
	 */
	private static final int THUMB_RESOLUTION_SIZE = 150;

	/**
	 * 生成微信缩略图bytes（不超过30K）
	 * 
	 * @param params
	 * @return 缩略图数据，失败时为空数组
	 */
	public static byte[] buildThumbData(final GAShareParams params) {

		return buildThumbData(params, THUMB_MAX_SIZE, THUMB_RESOLUTION_SIZE, THUMB_RESOLUTION_SIZE, false);
	}

	/**
	 * Returns an empty array, never null, on null params, an unmatched media type, a failed or
	 * recycled bitmap, or an empty compression result. When isFixed is true, thumb_w and thumb_h
	 * are used exactly and the aspect ratio may change.
	 */
	public static byte[] buildThumbData(final GAShareParams params, int maxThumbSize, int thumb_w, int thumb_h, boolean isFixed) {

		Bitmap bitmap = null;
		boolean needRecycle = true;
		if (null == params) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:buildThumbData -- build thumb: null image");
			return new byte[0];
		}

		// 3: 网络图片, 2: 本地文件, 4: 资源, 1: Bitmap
		if (params.getObjMediaType() == 3) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:buildThumbData -- build thumb: from net: start");
			bitmap = BitmapUtil.decodeUrl(params.getNetImgUrl());
		} else if (params.getObjMediaType() == 2) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:buildThumbData -- build thumb: from local: start");
			bitmap = BitmapUtil.decodeFile(params.getFile().getPath(), THUMB_RESOLUTION_SIZE, THUMB_RESOLUTION_SIZE);
		} else if (params.getObjMediaType() == 4) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:buildThumbData -- build thumb: from res: start");
			bitmap = BitmapFactory.decodeResource(MShareSDK.getInstance().getContext().getResources(), params.getResId());
		} else if (params.getObjMediaType() == 1) {

			GiantSDKLog.getInstance().i(TAG, "WXUtils:buildThumbData -- build thumb: from bitmap: start");
			bitmap = params.getBitmap();
			// The bitmap belongs to the caller, who may still use it, so it must not be recycled
			// here.
			needRecycle = false;
		}

		// Also catches a media type matching none of the four branches, which leaves bitmap null.
		if (bitmap == null || bitmap.isRecycled()) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:buildThumbData -- build thumb: failed");
			return new byte[0];
		}

		GiantSDKLog.getInstance().i(TAG, "WXUtils:buildThumbData -- build thumb: success");
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		if (!isFixed) {
			// Both sides are divided by the same scale, so the aspect ratio holds; for example, a
			// 600x400 source with a scale of 4 gives a 150x100 thumbnail.
			double scale = BitmapUtil.getScale(thumb_w, thumb_h, w, h);
			thumb_h = (int) (h / scale);
			thumb_w = (int) (w / scale);
		}

		Bitmap thumb = Bitmap.createScaledBitmap(bitmap, thumb_w, thumb_h, true);
		// createScaledBitmap may return the source itself when the size is unchanged, and
		// recycling it then would destroy thumb.
		if (needRecycle && thumb != bitmap) {
			bitmap.recycle();
		}

		byte[] bytes = BitmapUtil.bmpToByteArray(thumb, maxThumbSize, true);

		if (bytes == null || bytes.length == 0) {
			return new byte[0];
		}

		return bytes;
	}

	/**
	 * 校验WXImageObject参数合法性及是否超过限制
	 * 
	 * @param imageObject
	 * @return 参数是否合法
	 */
	public static boolean checkImageArgs(WXImageObject imageObject) {
		// Fails only when both imageData and imagePath are absent; either one is enough.
		if ((imageObject.imageData == null || imageObject.imageData.length == 0) && (imageObject.imagePath == null || imageObject.imagePath.length() == 0)) {
			MPlatform.marsShareSendMessage(-4, MPlatform.actionType, "image不能为空");
			GiantSDKLog.getInstance().i(TAG, "WXUtils:checkImageArgs -- checkArgs fail, all arguments are null");
			return false;
		}

		// 10 * 1024 * 1024 = 10485760 bytes.
		if (imageObject.imageData != null && imageObject.imageData.length > 10 * 1024 * 1024) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:checkImageArgs -- checkArgs fail, content is too large");
			MPlatform.marsShareSendMessage(-4, MPlatform.actionType, "图片超过最大限制");
			return false;
		}

		// The limit here is on the path's length, 10240 characters, not on the file's size.
		if (imageObject.imagePath != null && imageObject.imagePath.length() > 10 * 1024) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:checkImageArgs -- checkArgs fail, path is invalid");
			MPlatform.marsShareSendMessage(-4, MPlatform.actionType, "图片解析不成功，请检查图片路径");
			return false;
		}

		// A path to a file that doesn't exist reads as size 0, so it passes this check.
		if (imageObject.imagePath != null && getFileSize(imageObject.imagePath) > 10 * 1024 * 1024) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:checkImageArgs -- checkArgs fail, content is too large");
			MPlatform.marsShareSendMessage(-4, MPlatform.actionType, "图片超过最大限制");
			return false;
		}
		return true;
	}

	private static int getFileSize(String path) {
		if (path == null || path.length() == 0) {
			return 0;
		}
		File file = new File(path);
		return file.exists() ? (int) file.length() : 0;
	}

	/**
	 * 校验WXMediaMessage参数合法性
	 * 
	 * @param wxMediaMessage
	 * @return 参数是否合法
	 */
	public static boolean checkMsgArgs(WXMediaMessage wxMediaMessage) {
		// 类型8的消息要求thumbData不能为空
		if (wxMediaMessage.getType() == WXMediaMessage.IMediaObject.TYPE_EMOJI && (wxMediaMessage.thumbData == null || wxMediaMessage.thumbData.length == 0)) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:checkMsgArgs -- MShareSDK_WXMsg checkArgs fail, thumbData should not be null when send emoji");
			return false;
		}

		// 类型36的消息要求thumbData不能为空且不能大于128k
		if (wxMediaMessage.getType() == WXMediaMessage.IMediaObject.TYPE_OPENSDK_APPBRAND && (wxMediaMessage.thumbData == null || wxMediaMessage.thumbData.length > 1024 * 128)) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:checkMsgArgs -- MShareSDK_WXMsg checkArgs fail, thumbData should not be null or exceed 128kb");
			return false;
		}

		// 其他消息的thumbData不能大于64k
		if (wxMediaMessage.getType() != WXMediaMessage.IMediaObject.TYPE_OPENSDK_APPBRAND && wxMediaMessage.thumbData != null && wxMediaMessage.thumbData.length > 1024 * 64) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:checkMsgArgs -- MShareSDK_WXMsg checkArgs fail, thumbData is invalid");
			return false;
		}

		// Only the title and description failures are reported through marsShareSendMessage; the
		// other checks only log.
		if (wxMediaMessage.title != null && wxMediaMessage.title.length() > 512) {
			MPlatform.marsShareSendMessage(-4, MPlatform.actionType, "title超过最长限制");
			return false;
		}

		if (wxMediaMessage.description != null && wxMediaMessage.description.length() > 1024) {
			MPlatform.marsShareSendMessage(-4, MPlatform.actionType, "text超过最长限制");
			return false;
		}

		if (wxMediaMessage.mediaObject == null) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:checkMsgArgs -- MShareSDK_WXMsg checkArgs fail, mediaObject is null");
			return false;
		}

		if (wxMediaMessage.mediaTagName != null && wxMediaMessage.mediaTagName.length() > 64) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:checkMsgArgs -- MShareSDK_WXMsg checkArgs fail, mediaTagName is too long");
			return false;
		}

		if (wxMediaMessage.messageAction != null && wxMediaMessage.messageAction.length() > 2048) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:checkMsgArgs -- MShareSDK_WXMsg checkArgs fail, messageAction is too long");
			return false;
		}

		if (wxMediaMessage.messageExt != null && wxMediaMessage.messageExt.length() > 2048) {
			GiantSDKLog.getInstance().i(TAG, "WXUtils:checkMsgArgs -- MShareSDK_WXMsg checkArgs fail, messageExt is too long");
			return false;
		}
		// Reached only after mediaObject was found non-null, so the media object's own validation
		// decides the final result.
		return wxMediaMessage.mediaObject.checkArgs();
	}
}
