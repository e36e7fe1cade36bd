/*
 * Lets a Unity player pick an image from the gallery, optionally crop it, and save it where Unity
 * can read it. pickImage picks a request code from Selecttype. onActivityResult then either scales
 * and saves the picked image into SavePath, copies a gif byte for byte, or hands the image to the
 * system crop activity. The static fields set in setParameter (size, format, target path,
 * timestamp) are read by every later step, so setParameter has to run before pickImage. When a
 * file is ready, its name, or the crop output's full path on Android 10 and later, is sent to the
 * Unity object "Main Camera" through SelectPhotoOK, and UnityPlayerActivity is started again. On
 * Android 13 and later the source is first copied into the cache directory behind a FileProvider,
 * and that copy is deleted once cropping returns.
 */
package com.quadania.bob;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.quadania.mobileappsdk.utils.ImageUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TakePhotoHelper {

    private static final String TAG = "TakePhotoHelper";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so each
     * value must stay distinct.
     */
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 缩放
    public static final int PHOTOZOOM_BY_CODE = 3; //选择照片后直接保存，失败时走裁剪
    public static final int PHOTORESOULT = 4;// 结果
    public static final int PHOTOORIGIN = 5; //Gif模式下选择照片

    public static final String IMAGE_UNSPECIFIED = "image/*";

    private static String[] DeviceList;
    /**
     * Suffix of every generated file name; setParameter replaces it with image.jpg, image.png or
     * image.gif.
     */
    public static String FILE_NAME = "image.jpg";


    /**
     * Used both by saveToSd when writing and as the crop intent's outputFormat extra.
     */
    public static Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

    /**
     * Width and Height are the crop output size, and the larger of the two bounds the longer side
     * of a directly saved image.
     */
    public static int Width = 100;
    public static int Height = 100;

    //裁剪保存的路径
    public static String SavePath = "";

    public static int Quality = 100;
    /**
     * 0 routes picks through the crop step, 2 selects PNG output, 8 is gif mode, and any other
     * value saves directly in JPEG with cropping as the fallback.
     */
    public static int Selecttype = 0;

    /**
     * MediaStore row created for the crop output on Android 10 and later, read back when
     * PHOTORESOULT arrives.
     */
    public static Uri cropImageUri;

    //在setParameter中更新，用于生成文件名
    private static long s_curTimestamp;

    /**
     * FileProvider Uri of the cache copy made for cropping on Android 13 and later, which
     * onActivityResult deletes after the crop returns.
     */
    private static Uri s_curPrivateUri;

    /**
     * True only after the gif-mode branch found a gif; selectPhotoOK uses it to decide whether to
     * look for the .gif name or the .jpg name.
     */
    private static boolean s_isSelectGif;

    /**
     * 设置设备列表
     */
    public static void setDeviceList(String _Device) {
        // String.split drops trailing empty entries, so "a;b;" yields two entries, and a null
        // argument throws NullPointerException.
        DeviceList = _Device.split(";");
    }

    /**
     * 设置参数
     */
    public static void setParameter(int width, int height, String path, int quality, int selecttype) {
        Width = width;
        Height = height;
        SavePath = path;
        Quality = quality;
        Selecttype = selecttype;
        // Taken once per setParameter call, so the save, crop and notify steps of one pick all
        // agree on the same file name.
        s_curTimestamp = System.currentTimeMillis();
        // Cleared so the outcome of an earlier gif-mode pick cannot change the name looked up for
        // this one.
        s_isSelectGif = false;
        // Selecttype 8 copies a gif as it is and saves a still picture as JPEG (-image.jpg).
        if (Selecttype == 8) {
            FILE_NAME = "image.gif";
            compressFormat = Bitmap.CompressFormat.JPEG;
        } else if (Selecttype == 2) {
            // Selecttype 2 is the only case that writes PNG; every other value, 0 included, writes
            // JPEG.
            FILE_NAME = "image.png";
            compressFormat = Bitmap.CompressFormat.PNG;
        } else {
            FILE_NAME = "image.jpg";
            compressFormat = Bitmap.CompressFormat.JPEG;
        }
    }

    private static String getFilename() {
        // For example, timestamp 1234 and FILE_NAME image.png give "1234-image.png".
        return s_curTimestamp + "-" + FILE_NAME;
    }

    /**
     * 选择图片
     */
    public static void pickImage(final Activity activity) {
        Intent intent;
        // Android 13 and later use the system photo picker; older versions use the generic
        // ACTION_PICK chooser.
        if (checkUseNewApi()) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
            intent = new Intent(Intent.ACTION_PICK);
        }
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
        activity.setResult(100);
        if (Selecttype == 8) //Gif模式
        {
            activity.startActivityForResult(intent, PHOTOORIGIN);
        } else {
            // Selecttype 0 always crops; other non-gif values try a direct save first.
            if (Selecttype == 0)
                activity.startActivityForResult(intent, PHOTOZOOM);
            else
                activity.startActivityForResult(intent, PHOTOZOOM_BY_CODE);
        }
    }


    public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult requestCode | " + requestCode);

        // Cancelled or failed results return here without restarting the Unity activity and
        // without touching any static state.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == PHOTOHRAPH) // 照相完毕
        {
            // Expects the camera to have written to the external storage root under the current
            // file name, which is wrapped as a file Uri for cropping.
            startPhotoZoom(activity, Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/" + getFilename())));
        } else // 从相册选择完毕
        {
            if (requestCode == PHOTOZOOM && data != null) {
                startPhotoZoom(activity, data.getData());
            } else if (requestCode == PHOTOZOOM_BY_CODE && data != null) {
                Uri originalUri = data.getData();
                try {
                    // selectPhotoOK runs only if saveToSd did not throw; any exception from the
                    // save sends the same Uri to the crop activity instead.
                    saveToSd(activity, originalUri);
                    selectPhotoOK(activity);
                } catch (Exception e) {
                    startPhotoZoom(activity, data.getData());
                }

            } else if (requestCode == PHOTOORIGIN && data != null) {
                Uri orgUri = data.getData();
                try {
                    // Gif detection uses the extension of the media file's stored path, not the
                    // image data.
                    if (isGif(activity, orgUri)) {
                        s_isSelectGif = true;
                        Log.d(TAG, "process gif :" + orgUri.toString());
                        copyGifToSd(activity, orgUri);
                    } else {
                        Log.d(TAG, "process not gif: " + orgUri.toString());
                        s_isSelectGif = false;
                        saveToSd(activity, orgUri);
                    }
                    selectPhotoOK(activity);
                } catch (Exception ex) {
                    //处理失败时走照片裁剪步骤
                    startPhotoZoom(activity, orgUri);
                }
            }
            // This is a plain if rather than an else-if, but the request codes differ, so at most
            // one of the branches above runs alongside it.
            if (requestCode == PHOTORESOULT) {
                //裁剪完成
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {  //Android 10以上版本
                    // On Android 10 and later the crop wrote to a MediaStore row, so its DATA path
                    // is resolved and sent in full, while selectPhotoOK sends only a file name.
                    File imgFile = getFileByContentUri(activity, TakePhotoHelper.cropImageUri);
                    selectPhotoOKN(activity, imgFile);
                } else {
                    selectPhotoOK(activity);
                }
                // Removes the cache copy made by startPhotoZoom on Android 13 and later.
                if (s_curPrivateUri != null) {
                    cleanupPrivateStorage(activity, s_curPrivateUri);
                }
            }
        }
    }

    private static File getFileByContentUri(Activity activity, Uri orgUri) {
        String storeColumn = MediaStore.MediaColumns.DATA;
        // Asks the provider for the DATA column, which holds the media item's absolute file path.
        @SuppressLint("Recycle") Cursor cursor = activity.getContentResolver().query(orgUri, new String[]{storeColumn}, null, null, null);
        String filePath;
        try {
            // If the query returns no row, getString throws, and callers inside try blocks then
            // fall back to cropping.
            cursor.moveToFirst();
            filePath = cursor.getString(cursor.getColumnIndex(storeColumn));
        } finally {
            // Closed in finally so the cursor is released even when reading the column fails.
            cursor.close();
        }
        return new File(filePath);
    }

    private static void copyGifToSd(Activity activity, Uri copyFrom) throws Exception {
        // Errors are logged and thrown on, so the caller falls back to the crop step, as it does
        // when saveToSd fails.
        String to = SavePath + "/" + getFilename();
        Log.d(TAG, "copyToSd path:" + to + " from path: " + copyFrom.toString());
        File toFile = new File(to);
        // Creates the SavePath directories when they are missing, so the FileOutputStream can open
        // the target.
        if (!toFile.getParentFile().exists()) {
            toFile.getParentFile().mkdirs();
        }

        try {
            File fromFile = getFileByContentUri(activity, copyFrom);
            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(fromFile));
                 OutputStream os = new BufferedOutputStream(new FileOutputStream(toFile))) {
                // Copies in 1 KiB chunks until read returns -1 at the end of the stream, and
                // try-with-resources closes both streams even on failure.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                    os.flush();
                }
            }
            Log.d(TAG, "copyToSd done");
        } catch (Exception e) {
            Log.e("TaskPhotoHelper", "copyToSd file:" + toFile.getPath() + " failed : " + e.getMessage());
            throw e;
        }
    }


    private static void saveToSd(Activity activity, Uri orgUri) throws Exception {
        String filePath = getFileByContentUri(activity, orgUri).getPath();
        Bitmap sourceBitmap = ImageUtils.getBitmap(filePath, Width, Height);

        int newWidth;
        int newHeight;
        // Worked example: Width 100 and Height 200 give maxWH 200; an 800x600 source becomes
        // 200x150 (600*200/800), and a 600x800 source becomes 150x200. A square source takes the
        // else branch, and integer division truncates.
        int maxWH = Height > Width ? Height : Width;
        if (sourceBitmap.getWidth() > sourceBitmap.getHeight()) {
            newWidth = maxWH;
            newHeight = sourceBitmap.getHeight() * maxWH / sourceBitmap.getWidth();
        } else {
            newWidth = sourceBitmap.getWidth() * maxWH / sourceBitmap.getHeight();
            newHeight = maxWH;
        }
        Log.d(TAG, "bitmap newWidth ：" + newWidth + " newHeight:" + newHeight);

        Bitmap scaledBitmap = ImageUtils.scale(sourceBitmap, newWidth, newHeight);

        //如果指定的存储目录的文件后缀和真实图片mismatch,存储的文件修改为jpg
        String toPath = SavePath + "/" + getFilename().replace(".gif", ".jpg");
        File toFile = new File(toPath);
        if (!toFile.getParentFile().exists()) {
            toFile.getParentFile().mkdirs();
        }
        // compressFormat is JPEG whenever FILE_NAME ends in .gif, so the renamed .jpg file holds
        // JPEG data, and that is the name selectPhotoOK looks up through isGifModeButSelectNotGif.
        ImageUtils.save(scaledBitmap, toFile, compressFormat, true);
        Log.d("TaskPhotoHelper", "saveToSd file：" + toFile.getPath());
    }

    private static void selectPhotoOKN(Activity activity, File file) {
        // File.toString gives the absolute path taken from the MediaStore DATA column.
        UnityPlayer.UnitySendMessage("Main Camera", "SelectPhotoOK", file.toString());
        toUnityPlayerNativeActivity(activity);
    }

    private static void selectPhotoOK(Activity activity) {
        try {
            // In gif mode with a still image, saveToSd wrote a .jpg, so the same rename is applied
            // here for the lookup.
            String imageFileName = isGifModeButSelectNotGif() ? getFilename().replace(".gif", ".jpg") : getFilename();
            File imageFile = new File(SavePath, imageFileName);
            Log.d(TAG, "selectPhotoOK toString: " + imageFile.toString());
            // When the expected file is missing, Unity gets no message, but the activity is still
            // restarted below.
            if (!imageFile.exists()) {
                Log.d(TAG, "imageFile.exists = false imageFile：" + imageFile.toString());
            } else {
                // Sends only the bare file name, not the SavePath directory.
                UnityPlayer.UnitySendMessage("Main Camera", "SelectPhotoOK", imageFileName);
                Log.d(TAG, "selectPhotoOK : " + imageFileName);
            }
        } catch (Exception e) {
            Log.e("ali", "selectPhotoOk:fail" + e.getMessage());
        }
        // Runs whether or not the message was sent, and also after a caught exception.
        toUnityPlayerNativeActivity(activity);
    }

    /**
     * 检查设备是否存在SDCard的工具方法
     */
    private static boolean hasSdcard() {
        // Read-only mounts report a different state string, so they count as false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // 有存储的SDCard
            return true;
        } else {
            return false;
        }
    }

    // 启动手机系统裁剪
    private static void startPhotoZoom(Activity activity, Uri uri) {
        try {
            // A null uri throws here, and the catch below only logs it, so no crop starts.
            Log.d(TAG, "startPhoneZoom uri | " + uri.getPath());
            // This action is not part of the public SDK; if no installed app handles it,
            // startActivityForResult throws ActivityNotFoundException, which the catch only logs.
            Intent data = new Intent("com.android.camera.action.CROP");

            if (checkUseNewApi()) {
                // The crop app reads the cache copy through a FileProvider grant, and the copy's
                // Uri is kept for deletion once the result arrives.
                Uri privateTmpUri = copyFileToPrivateStorage(activity, uri);
                s_curPrivateUri = privateTmpUri;
                data.setDataAndType(privateTmpUri, IMAGE_UNSPECIFIED);
                data = grantUriPermissionToCropApp(data, activity, privateTmpUri);
            } else {
                data.setDataAndType(uri, IMAGE_UNSPECIFIED);
            }

            data.putExtra("crop", "true");
            data.putExtra("scale", true);
            data.putExtra("scaleUpIfNeeded", true);
            // Requests a 1:1 crop scaled to Width by Height.
            data.putExtra("aspectX", 1);
            data.putExtra("aspectY", 1);
            data.putExtra("outputX", Width);
            data.putExtra("outputY", Height);
            // The enum's toString gives its constant name, such as "JPEG" or "PNG".
            data.putExtra("outputFormat", compressFormat.toString());
            data.putExtra("noFaceDetection", true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //Android 10以上版本
                //将裁剪后的图片通过MediaStore保存在Pictures/com.quadania.bob中
                data.putExtra("return-data", false);

                ContentValues contentValues = new ContentValues();
                // The display name adds another millisecond count in front of the timestamped
                // name, so 5678 and "1234-image.jpg" give "56781234-image.jpg".
                String saveTarget = System.currentTimeMillis() + getFilename();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, saveTarget);
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/com.quadania.bob");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

                Uri imgUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                if (imgUri != null) {
                    data.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                }
                //裁剪完成后在onActivityResult中读取
                TakePhotoHelper.cropImageUri = imgUri;
                String imgUriPath = imgUri.getPath();
                // SavePath now holds the content Uri's path, and later steps keep using it until
                // setParameter runs again.
                TakePhotoHelper.SavePath = imgUriPath;

                // On Android 13 and later the helper both grants each resolving package and adds
                // the grant flags to the intent; on Android 10 to 12 only per-package grants are
                // made.
                if (checkUseNewApi()) {
                    data = grantUriPermissionToCropApp(data, activity, imgUri);
                } else {
                    List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(data, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        activity.grantUriPermission(packageName, imgUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                }
                Log.d(TAG, "startPhoneZoom imgUri | " + imgUriPath);
            } else {
                data.putExtra("return-data", false);
                // Below Android 10 the crop app writes straight to SavePath under the current
                // name, which is the file selectPhotoOK checks for.
                data.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(SavePath, getFilename())));
            }

            activity.setResult(100);
            activity.startActivityForResult(data, PHOTORESOULT);
        } catch (Exception e) {
            Log.e(TAG, "e:" + e.getMessage());
        }
    }


    private static Intent grantUriPermissionToCropApp(Intent cropIntent, final Activity activity, Uri uri) {
        // Grants read and write access to every package that can handle the crop intent, then also
        // sets the grant flags on the intent itself, and returns that same intent.
        List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            activity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return cropIntent;
    }

    /**
     * 重新启动Unity主页面
     */
    protected static void toUnityPlayerNativeActivity(Activity activity) {
        Intent intent = new Intent();
        // Uses a plain explicit intent with no flags, so whether a running instance is reused
        // depends on the activity's declared launch mode.
        intent.setClass(activity, UnityPlayerActivity.class);
        activity.startActivity(intent);
    }

    private static String getMimeType(Uri uri) {
        // Works only from the Uri text, so a content Uri without a file extension gives no MIME
        // type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

    private static String getFileExt(Activity activity, Uri uri) {
        File imgFile = getFileByContentUri(activity, uri);
        String filepath = imgFile.getPath();
        // Keeps the dot and lowercases, so "/x/Pic.GIF" gives ".gif"; a path with no dot makes
        // substring(-1) throw StringIndexOutOfBoundsException.
        String fileEx = filepath.substring(filepath.lastIndexOf('.')).toLowerCase();
        Log.d(TAG, "getFileEx of : " + filepath + " ext:" + fileEx);
        return fileEx;
    }

    private static boolean isGif(Activity activity, Uri uri) {
        String fileExt = getFileExt(activity, uri);
        // A substring match, so any extension containing "gif" counts.
        return fileExt.contains("gif");
    }

    private static boolean isPngOrJpg(Activity activity, Uri uri) {
        String fileExt = getFileExt(activity, uri);
        return fileExt.contains("png") || fileExt.contains("jpeg") || fileExt.contains("jpg");
    }

    private static boolean isGifModeButSelectNotGif() {
        return Selecttype == 8 && !s_isSelectGif;
    }

    private static Uri copyFileToPrivateStorage(Context context, Uri uri) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // Returns null on any of the caught failures, and startPhotoZoom still stores and uses
            // that null.
            inputStream = context.getContentResolver().openInputStream(uri);

            if (inputStream == null) {
                Log.e(TAG, "无法打开输入流");
                return null;
            }

            // 创建唯一临时文件名
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            // createTempFile adds a unique part to the prefix, so two copies made in the same
            // second do not collide.
            File tempFile = File.createTempFile(imageFileName, ".jpg", context.getCacheDir());
            outputStream = new FileOutputStream(tempFile);

            // 拷贝数据
            byte[] buffer = new byte[1024];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesRead);
            }

            // 创建FileProvider URI
            return FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".provider", // Manifest中定义的authority
                    tempFile
            );

        } catch (FileNotFoundException e) {
            Log.e(TAG, "文件复制失败", e);
        } catch (IOException e) {
            Log.e(TAG, "文件复制失败", e);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "文件复制失败", e);
        } finally {
            try {
                // Both streams are closed on success and on failure, since the return value is
                // computed before this finally block runs.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "关闭文件流出错 ", e);
            }
        }
        return null;
    }

    private static void cleanupPrivateStorage(Context context, Uri uri) {
        if (uri == null) {
            return;
        }

        // 检查URI方案是否为content
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return;
        }

        try {
            // 构造临时文件路径
            String path = uri.getPath();
            if (path == null) {
                return;
            }

            // Takes the last path segment as the file's name in the cache root, where
            // copyFileToPrivateStorage created it.
            String[] parts = path.split("/");
            String fileName = parts[parts.length - 1];
            File tempFile = new File(context.getCacheDir(), fileName);

            // 验证文件存在
            if (!tempFile.exists()) {
                return;
            }

            // 删除文件（同步执行）
            boolean deleted = tempFile.delete();
            Log.d(TAG, "临时文件删除: " + (deleted ? "成功" : "失败"));

        } catch (Exception e) {
            Log.e(TAG, "清理临时文件出错: ", e);
        }
    }


    public static Boolean checkUseNewApi() {
        // TIRAMISU is API level 33 (Android 13), the level at which both the photo picker and the
        // cache-copy crop path are used.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
    }

}
