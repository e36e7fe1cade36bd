/*
 * Runs TakePhotoHelper's gallery pick end to end with native graphics, so real bitmaps are encoded
 * and decoded. pick() writes a 400x300 PNG and registers MediaProvider under "media" to resolve
 * the picked URI to that file. It then configures the helper, calls pickImage and feeds back an OK
 * result. The helper is expected to save exactly one file in the save folder and report its name
 * through SelectPhotoOK.
 */
package com.quadania.bob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TakePhotoHelperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The media store as the gallery answers it: one picture, by its file path. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric constructs the provider itself; pick() sets it before any
         * query.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only the DATA column is returned, whatever projection or selection is asked for, so
            // the URI resolves to the file path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks a 400x300 PNG from the gallery in selectType and returns the file sent to Unity. */
    private File pick(int selectType, int requestCode) throws Exception {
        File source = folder.newFile("picked.png");
        Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(source)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MediaProvider.path = source.getPath();
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
        UnityPlayer.messages.clear();
        File saveDir = folder.newFolder("save");

        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        TakePhotoHelper.setParameter(100, 200, saveDir.getPath(), 100, selectType);
        TakePhotoHelper.pickImage(activity);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The request code depends on selectType: 1 expects PHOTOZOOM_BY_CODE and 8 expects
        // PHOTOORIGIN.
        assertEquals(requestCode, pick.requestCode);

        Uri picked = Uri.parse("content://media/external/images/media/1");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        String[] message = UnityPlayer.messages.get(0);
        assertEquals("SelectPhotoOK", message[1]);
        // Listing the folder without the reported name must give an empty array, so that name is
        // the only file written.
        assertArrayEquals(new String[]{}, saveDir.list((dir, name) -> !name.equals(message[2])));
        return new File(saveDir, message[2]);
    }

    @Test
    public void pickedImageIsScaledSavedAndReported() throws Exception {
        // The saved width equals setParameter's second argument, 200, and the height keeps the
        // source ratio: 300 * 200 / 400 = 150.
        Bitmap saved = BitmapFactory.decodeFile(pick(1, TakePhotoHelper.PHOTOZOOM_BY_CODE).getPath());
        assertEquals(200, saved.getWidth());
        assertEquals(150, saved.getHeight());
    }

    @Test
    public void gifModeSavesAStillPictureAsJpegAfterAPngPick() throws Exception {
        TakePhotoHelper.setParameter(100, 200, folder.getRoot().getPath(), 100, 2);
        File saved = pick(8, TakePhotoHelper.PHOTOORIGIN);
        // A PNG was picked, yet in mode 8 the saved name is expected to end in "-image.jpg".
        assertTrue(saved.getName().endsWith("-image.jpg"));
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(saved)) {
            in.read(head);
        }
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the content is JPEG, not just the name.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
    }
}
