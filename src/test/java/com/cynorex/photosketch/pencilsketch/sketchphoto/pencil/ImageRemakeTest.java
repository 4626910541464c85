/*
 * Builds ImageRemake on a temporary file holding either a half-dark, half-light photo or bytes
 * that are no image, and checks what the editor returns. The drag goes through the view's own
 * touch listener, so the test also exercises the mapping from view coordinates back into sketch
 * pixels. The tests cover a crop across the dark-light edge, a crop with nothing marked, and a
 * file that cannot be decoded.
 */
package com.cynorex.photosketch.pencilsketch.sketchphoto.pencil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynorex.photosketch.pencilsketch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageRemakeTest {

    /** Opens the editor as FirstActivity does, on a file holding the given bytes or, if null, a photo. */
    private ImageRemake open(byte[] junk) throws Exception {
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (junk != null) {
                out.write(junk);
            } else {
                // 400x200: the left half dark, the right half light.
                Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
                photo.eraseColor(Color.rgb(220, 220, 220));
                Canvas canvas = new Canvas(photo);
                canvas.clipRect(0, 0, 200, 200);
                canvas.drawColor(Color.rgb(40, 40, 40));
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageRemake.class);
        // Uri.parse of a plain path gives a Uri whose getPath returns that path, which is what the
        // editor reads.
        intent.setData(Uri.parse(file.getPath()));
        // With width 200, decode picks sample 2 for the 400 px photo and needs no rescale, so the
        // sketch is 200x100.
        intent.putExtra("picresolution", 200);
        intent.putExtra("tool_title", new String[]{"CROP"});
        return Robolectric.buildActivity(ImageRemake.class, intent).setup().get();
    }

    private Button crop(ImageRemake editor) {
        LinearLayout tools = editor.findViewById(R.id.tools);
        // One title must give exactly one button.
        assertEquals(1, tools.getChildCount());
        Button crop = (Button) tools.getChildAt(0);
        assertEquals("CROP", crop.getText().toString());
        return crop;
    }

    @Test
    public void cropSavesThePencilSketchOfTheDraggedArea() throws Exception {
        ImageRemake editor = open(null);
        // The photo is shown halved to 200x100, its edge at x = 100. Drag from (60, 20) to (160, 80).
        ImageView view = editor.findViewById(R.id.sketch);
        float[] drag = {60, 20, 160, 80};
        // The image matrix turns sketch pixels into view coordinates, the reverse of the
        // listener's mapping, so the listener recovers the intended points.
        view.getImageMatrix().mapPoints(drag);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, drag[0], drag[1], 0));
        // A move event is enough, since every non-down event updates the area.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, drag[2], drag[3], 0));
        crop(editor).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        File saved = new File(shadowOf(editor).getResultIntent().getData().getPath());
        assertEquals(editor.getExternalFilesDir(Environment.DIRECTORY_PICTURES), saved.getParentFile());
        Bitmap sketch = BitmapFactory.decodeFile(saved.getPath());
        // The 100 by 60 drag gives a 100 by 60 crop.
        assertEquals(100, sketch.getWidth());
        assertEquals(60, sketch.getHeight());
        // Crop x 10 and 90 are sketch x 70 and 150, farther from the edge than the 6 px blur
        // reaches, so they are flat and white.
        assertTrue(Color.red(sketch.getPixel(10, 30)) > 240);
        assertTrue(Color.red(sketch.getPixel(90, 30)) > 240);
        // Crop x 39 is sketch x 99, just on the dark side of the edge. Its blurred inverse mixes
        // in light pixels, so the dodge stays dark, at about 82.
        assertTrue(Color.red(sketch.getPixel(39, 30)) < 128);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void cropWithNothingMarkedSavesNothing() throws Exception {
        ImageRemake editor = open(null);
        // Clicking CROP without a drag only shows the hint.
        crop(editor).performClick();
        assertFalse(editor.isFinishing());
        assertNull(shadowOf(editor).getResultIntent());
        // No file is written.
        assertEquals(0, editor.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
    }

    @Test
    public void undecodableFileFinishes() throws Exception {
        // Junk bytes make decode return null, so the editor closes at once.
        ImageRemake editor = open("not an image".getBytes());
        assertEquals("unsupported image file", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }
}
