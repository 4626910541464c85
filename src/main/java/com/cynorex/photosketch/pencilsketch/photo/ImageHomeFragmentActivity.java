/*
 * Lists the path of every image the media store returns, newest first, in a grid whose tiles are
 * thumbnails decoded at a reduced sample size, and keeps an ordered selection that taps toggle.
 * The adapter, the item listener and the Done button share the paths and selected lists. Each
 * change to either list is followed by notifyDataSetChanged, so tiles redraw their frames. Images
 * are read only once the read permission is held, either at creation or when the permission result
 * grants it. Done sends the selection as a broadcast and closes the chooser.
 */
package com.cynorex.photosketch.pencilsketch.photo;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.cynorex.photosketch.pencilsketch.R;
import com.learnncode.mediachooser.MediaChooser;

import java.util.ArrayList;

/**
 * The image chooser. It lists the device's images newest first, lets the user select up to
 * MediaChooser's limit, and broadcasts the chosen paths, in the order chosen, to FirstActivity.
 */
public class ImageHomeFragmentActivity extends AppCompatActivity {
    // From Android 13 on, images are read under their own permission.
    private static final String PERMISSION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * Filled only by loadImages and backing the adapter, so grid position i always shows
     * paths.get(i).
     */
    private final ArrayList<String> paths = new ArrayList<>();
    /**
     * Paths in the order they were tapped; Done puts this list into the broadcast, so its order is
     * the order of choice.
     */
    private final ArrayList<String> selected = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * A third of the screen width in pixels, for example 360 on a 1080 px wide screen. It is both
     * the tile height and the smallest side a thumbnail is decoded down to.
     */
    private int tileSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_chooser);
        // Set before the adapter exists because getView and thumbnail both read it.
        tileSize = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = findViewById(R.id.grid);
        // Resource id 0 is never inflated, since getView is overridden and builds every tile
        // itself.
        adapter = new ArrayAdapter<String>(this, 0, paths) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled tile still carries the previous position's size, frame and picture,
                // so each property below is set again for the new position.
                ImageView tile = convertView != null ? (ImageView) convertView : new ImageView(ImageHomeFragmentActivity.this);
                tile.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, tileSize));
                tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The padding leaves an 8 px band of background around the picture, and that band
                // is what shows as the selection frame.
                tile.setPadding(8, 8, 8, 8);
                // A selected tile shows a blue frame.
                tile.setBackgroundColor(selected.contains(paths.get(position)) ? Color.rgb(25, 118, 210) : Color.TRANSPARENT);
                // A reused tile that already shows this image keeps it, so a tap decodes nothing again.
                if (!paths.get(position).equals(tile.getTag())) {
                    // A file that cannot be decoded yields null, which leaves the tile blank; the
                    // tag is still set, so the decode is not retried while the tile keeps that
                    // path.
                    tile.setImageBitmap(thumbnail(paths.get(position)));
                    tile.setTag(paths.get(position));
                }
                return tile;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = paths.get(position);
                // Tapping a chosen path always removes it, even at the limit, so the limit only
                // blocks adding. With a limit of 1, a tap on a second image leaves the first
                // selected and shows the toast.
                if (selected.contains(path)) {
                    selected.remove(path);
                } else if (selected.size() >= MediaChooser.getSelectionLimit()) {
                    Toast.makeText(getApplicationContext(), "You can select up to " + MediaChooser.getSelectionLimit() + " images", Toast.LENGTH_SHORT).show();
                } else {
                    selected.add(path);
                }
                // The frames depend on selected, which the adapter does not watch, so the grid is
                // told to redraw.
                adapter.notifyDataSetChanged();
            }
        });
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FirstActivity reads item 0, so an empty list is never sent.
                if (selected.isEmpty()) {
                    Toast.makeText(getApplicationContext(), "Select an image first", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The receiver matches on this action string and reads the paths from the "list"
                // extra.
                Intent intent = new Intent("lNc_imageSelectedAction");
                intent.putStringArrayListExtra("list", selected);
                sendBroadcast(intent);
                finish();
            }
        });
        // Request code 1 is passed, but the result handler below does not check it.
        if (ContextCompat.checkSelfPermission(this, PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{PERMISSION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because one permission is requested; a denial leaves the
        // grid empty without a message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        }
    }

    private void loadImages() {
        // Only the DATA column is projected, so column 0 is the file path; ordering by DATE_ADDED
        // descending puts the newest image first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        // paths was changed directly rather than through the adapter, so the grid must be told;
        // with a null cursor it redraws an empty list.
        adapter.notifyDataSetChanged();
    }

    /**
     * Decodes the image halved while both sides stay at least the tile size.
     */
    private Bitmap thumbnail(String path) {
        // The first decode only fills outWidth and outHeight. For a file that cannot be read they
        // are -1, so the loop below never runs and the second decode returns null.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while one more halving still keeps both sides at least tileSize.
        // A 4000x3000 photo with tileSize 360 passes at 2, 4 and 8 and stops because 250 is too
        // small, so it decodes at 500x375.
        while (options.outWidth / (options.inSampleSize * 2) >= tileSize && options.outHeight / (options.inSampleSize * 2) >= tileSize) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
