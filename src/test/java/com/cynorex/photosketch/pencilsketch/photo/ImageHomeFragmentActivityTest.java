/*
 * Runs the image chooser against Robolectric's media store, seeded before each test with two PNG
 * images, both on its own and inside the app's flow. The flow test starts at FirstActivity's
 * gallery button and picks an image. It then checks that the broadcast makes FirstActivity open
 * ImageRemake for a result, with the chosen path and its settings. The other tests check that Done
 * needs a selection, that the selection limit holds, and that nothing is listed until reading is
 * granted.
 */
package com.cynorex.photosketch.pencilsketch.photo;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;

import com.cynorex.photosketch.pencilsketch.R;
import com.cynorex.photosketch.pencilsketch.sketchphoto.pencil.ImageRemake;
import com.learnncode.mediachooser.MediaChooser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageHomeFragmentActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Two images in the device's media store.
        for (String name : new String[]{"first.png", "second.png"}) {
            // Each entry is inserted first, then a 300x200 PNG is written through the Uri the
            // insert returns.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
                Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private ImageHomeFragmentActivity chooser(Intent intent) {
        // Grants the permission the chooser asks for under this SDK, as the last test confirms, so
        // loadImages runs during setup.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        return Robolectric.buildActivity(ImageHomeFragmentActivity.class, intent).setup().get();
    }

    @Test
    public void galleryButtonToChooserToEditor() {
        // FirstActivity is kept alive so its receiver gets the chooser's broadcast.
        FirstActivity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        first.findViewById(R.id.PickFromGallery).performClick();
        Intent open = shadowOf(first).getNextStartedActivity();
        assertEquals(ImageHomeFragmentActivity.class.getName(), open.getComponent().getClassName());
        ImageHomeFragmentActivity chooser = chooser(open);
        GridView grid = chooser.findViewById(R.id.grid);
        assertEquals(2, grid.getCount());
        // Taps position 1, the second listed image.
        grid.performItemClick(null, 1, 1);
        chooser.findViewById(R.id.done).performClick();
        assertTrue(chooser.isFinishing());

        // Idling the main looper delivers the broadcast, after which FirstActivity starts the
        // editor.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult editor = shadowOf(first).getNextStartedActivityForResult();
        // Request code 5, width 320 and a single CROP tool are what FirstActivity sends along this
        // path.
        assertEquals(5, editor.requestCode);
        assertEquals(ImageRemake.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(grid.getItemAtPosition(1), editor.intent.getData().getPath());
        assertEquals(320, editor.intent.getIntExtra("picresolution", 0));
        assertArrayEquals(new String[]{"CROP"}, editor.intent.getStringArrayExtra("tool_title"));
    }

    @Test
    public void doneNeedsASelectionAndTheLimitIsKept() {
        // The limit of 1 is set on MediaChooser before the chooser is built.
        MediaChooser.setSelectionLimit(1);
        ImageHomeFragmentActivity chooser = chooser(null);
        GridView grid = chooser.findViewById(R.id.grid);
        // Done with nothing chosen stays open and sends no broadcast.
        chooser.findViewById(R.id.done).performClick();
        assertFalse(chooser.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        grid.performItemClick(null, 0, 0);
        // The second tap is over the limit, so it only shows the toast.
        grid.performItemClick(null, 1, 1);
        assertEquals("You can select up to 1 images", ShadowToast.getTextOfLatestToast());
        chooser.findViewById(R.id.done).performClick();
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("lNc_imageSelectedAction", sent.getAction());
        // Only the first tapped path is sent.
        assertEquals(Collections.singletonList(grid.getItemAtPosition(0)), sent.getStringArrayListExtra("list"));
    }

    @Test
    public void imagesAreListedOnceReadingIsGranted() {
        // Built without the grant, so loadImages is skipped and the grid starts empty while the
        // permission is requested.
        ImageHomeFragmentActivity chooser = Robolectric.buildActivity(ImageHomeFragmentActivity.class).setup().get();
        GridView grid = chooser.findViewById(R.id.grid);
        assertEquals(0, grid.getCount());
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(chooser).getLastRequestedPermission().requestedPermissions[0]);
        // Reporting a grant by hand loads both images into the same grid.
        chooser.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, grid.getCount());
    }
}
