/*
 * Decodes the photo from the intent's data path at reduced size, turns it into a grey pencil
 * sketch and shows it, then lets a drag over the view mark a rectangle in sketch pixels. The touch
 * listener, markArea and crop share startX, startY, area and the unframed sketch. ACTION_DOWN
 * stores the start, and every later event recomputes area and redraws a red frame on a copy. Crop
 * cuts area out of the clean sketch and needs a drag that overlaps the picture first; otherwise it
 * only shows a hint.
 */
package com.cynorex.photosketch.pencilsketch.sketchphoto.pencil;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cynorex.photosketch.pencilsketch.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The editor. It shows the photo at the intent's data path remade as a pencil sketch, no wider
 * than "picresolution", with one button per name in "tool_title". CROP saves the area dragged
 * over the sketch as a PNG and returns its Uri.
 */
public class ImageRemake extends AppCompatActivity {
    // Radius in pixels of the box blur in the sketch.
    private static final int BLUR = 6;
    private ImageView sketchView;
    /**
     * Never drawn on: markArea frames a copy, so crop always cuts unframed pixels.
     */
    private Bitmap sketch;
    private float startX, startY;
    /**
     * Clipped to the sketch bounds by markArea, so crop's createBitmap never reaches outside; it
     * stays empty until a drag overlaps the picture.
     */
    private Rect area = new Rect();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_remake);
        // Without a "picresolution" extra the sketch is at most 550 px wide.
        Bitmap photo = decode(getIntent().getData().getPath(), getIntent().getIntExtra("picresolution", 550));
        // decode returns null for an unreadable file; returning right after finish skips building
        // a sketch from null.
        if (photo == null) {
            Toast.makeText(getApplicationContext(), "unsupported image file", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        sketch = toSketch(photo);
        sketchView = findViewById(R.id.sketch);
        sketchView.setImageBitmap(sketch);
        sketchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch in the sketch's own pixels.
                float[] point = {event.getX(), event.getY()};
                Matrix toPixels = new Matrix();
                // The inverted image matrix undoes the view's fit scaling and offset, turning view
                // coordinates into bitmap pixels.
                sketchView.getImageMatrix().invert(toPixels);
                toPixels.mapPoints(point);
                // Every action other than down, including move, up and cancel, updates the marked
                // area, so the rectangle follows the finger and keeps its last position.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = point[0];
                    startY = point[1];
                } else {
                    markArea(point[0], point[1]);
                }
                // Returning true claims the gesture, so the view keeps receiving its move and up
                // events.
                return true;
            }
        });
        LinearLayout tools = findViewById(R.id.tools);
        for (final String title : getIntent().getStringArrayExtra("tool_title")) {
            Button button = new Button(this);
            button.setText(title);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // title is final, so each listener compares the title of its own button.
                    if (title.equals("CROP")) {
                        crop();
                    }
                }
            });
            tools.addView(button);
        }
    }

    /**
     * Halves the photo while it stays at least twice maxWidth, then scales it down to maxWidth.
     */
    private static Bitmap decode(String path, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Only the width decides the sample size. A photo 2000 px wide with maxWidth 550 stops at
        // sample 2, giving 1000 px, because one more halving would give 500, below 550.
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth) {
            options.inSampleSize *= 2;
        }
        Bitmap bmp = BitmapFactory.decodeFile(path, options);
        if (bmp != null && bmp.getWidth() > maxWidth) {
            // The height keeps the aspect ratio by integer division: a 2000x3000 photo, decoded
            // above as 1000x1500, becomes 550x825.
            bmp = Bitmap.createScaledBitmap(bmp, maxWidth, bmp.getHeight() * maxWidth / bmp.getWidth(), true);
        }
        return bmp;
    }

    /**
     * Grey, inverted, blurred, then colour-dodged over the grey: flat areas turn white and edges
     * stay dark, as pencil strokes.
     */
    private static Bitmap toSketch(Bitmap photo) {
        int w = photo.getWidth(), h = photo.getHeight();
        int[] pixels = new int[w * h];
        int[] grey = new int[w * h];
        int[] inverted = new int[w * h];
        photo.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            // The luma weights in thousandths sum to 1000, so a grey input pixel keeps its value:
            // rgb(40, 40, 40) gives 40.
            grey[i] = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            inverted[i] = 255 - grey[i];
        }
        // The first pass blurs rows and writes them transposed as an h-by-w array. The second
        // pass, with the sizes swapped, blurs those rows, which are the original columns, and
        // transposes back.
        int[] blurred = blurRows(blurRows(inverted, w, h), h, w);
        for (int i = 0; i < pixels.length; i++) {
            // In a flat area blurred is about 255 - grey, so grey 220 with blurred 35 gives 220 *
            // 255 / 220 = 255, white. On the dark side of an edge, grey 40 with blurred 131 gives
            // 10200 / 124 = 82, dark. A blurred value of 255 would divide by zero and is mapped to
            // white instead.
            int v = blurred[i] >= 255 ? 255 : Math.min(255, grey[i] * 255 / (255 - blurred[i]));
            pixels[i] = Color.rgb(v, v, v);
        }
        // The source alpha is not kept; every output pixel is opaque grey.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages each row over 2 * BLUR + 1 pixels, edges repeated, and writes the result
     * transposed, so two passes blur both ways.
     */
    private static int[] blurRows(int[] in, int w, int h) {
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = y * w, sum = 0;
            // The first window sums indexes -BLUR..BLUR clamped into the row, so at x = 0 the
            // first pixel counts BLUR + 1 times.
            for (int x = -BLUR; x <= BLUR; x++) {
                sum += in[row + Math.min(Math.max(x, 0), w - 1)];
            }
            for (int x = 0; x < w; x++) {
                // Integer division truncates, so the averages round down.
                out[x * h + y] = sum / (2 * BLUR + 1);
                // Slides the window one step: it adds the pixel entering at x + BLUR + 1 and
                // removes the one leaving at x - BLUR, both clamped, so the sum always covers 2 *
                // BLUR + 1 samples.
                sum += in[row + Math.min(x + BLUR + 1, w - 1)] - in[row + Math.max(x - BLUR, 0)];
            }
        }
        return out;
    }

    private void markArea(float x, float y) {
        // sort lets the drag go in any direction, and a rectangle that misses the picture leaves
        // area empty. A drag from (60, 20) to (160, 80) makes area 100 by 60 pixels.
        RectF marked = new RectF(startX, startY, x, y);
        marked.sort();
        area.setEmpty();
        if (marked.intersect(0, 0, sketch.getWidth(), sketch.getHeight())) {
            marked.round(area);
        }
        // The frame goes on a copy, so the crop takes the clean sketch.
        Bitmap shown = sketch.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.RED);
        new Canvas(shown).drawRect(area, paint);
        sketchView.setImageBitmap(shown);
    }

    private void crop() {
        // area is empty when no drag happened, when the drag missed the picture, or when it had no
        // width or height, as after a tap.
        if (area.isEmpty()) {
            Toast.makeText(getApplicationContext(), "Drag over the picture to mark the area first", Toast.LENGTH_SHORT).show();
            return;
        }
        Bitmap cropped = Bitmap.createBitmap(sketch, area.left, area.top, area.width(), area.height());
        // The name uses the current time in milliseconds, and the folder is the app's own pictures
        // directory on external storage.
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "sketch_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "The picture could not be saved", Toast.LENGTH_SHORT).show();
            return;
        }
        // The caller receives a file Uri of the PNG.
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        finish();
    }
}
