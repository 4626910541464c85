/*
 * Entry screen that lets the user pick images through a media picker and hands the first chosen
 * path to the ImageRemake editor. A button and a label both open the picker activity; the picker
 * broadcasts the chosen paths, imageBroadcastReceiver passes them to imagedataSet, and
 * StartImageRemaker starts the editor for a result. An ad is loaded only when a connection exists
 * at creation, and pressing back or the up arrow opens the rating dialog, which finishes the
 * activity. GetImage decodes an image named in the launching intent: it reads its EXIF rotation,
 * computes a target size capped at 550 pixels, subsamples by powers of two, then scales and
 * rotates.
 */
package com.cynorex.photosketch.pencilsketch.photo;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.cynorex.photosketch.pencilsketch.R;
import com.cynorex.photosketch.pencilsketch.helper.AppRater;
import com.cynorex.photosketch.pencilsketch.helper.CheckConnectivity;
import com.cynorex.photosketch.pencilsketch.helper.MyApplication;
import com.cynorex.photosketch.pencilsketch.sketchphoto.pencil.ImageRemake;
import com.learnncode.mediachooser.MediaChooser;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class FirstActivity extends AppCompatActivity {
    private Toolbar toolbar;
    ImageView btnstart;
    LinearLayout galleryLayout;
    TextView textGallery,action;
    /**
     * Static, so shared by every instance and kept for the life of the process rather than of the
     * activity.
     */
    public static String selectedImagePath;
    private RelativeLayout bottomRelativeLayout,topRelativeLayout;
    private FirebaseAnalytics mFirebaseAnalytics;
    private NativeExpressAdView nativeAdView;
    private RelativeLayout adViewContainer;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static int imageFrom = 0;
    protected static Uri outputFileUri = null;
    ImageView feedImage1;

    /**
     * Receives the picker's broadcast under the action registered in initializeAllAct; the "list"
     * extra carries the chosen paths, which go to imagedataSet.
     */
    BroadcastReceiver imageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            imagedataSet(intent.getStringArrayListExtra("list"));
        }
    };
    /**
     * Target size computed by getAspectRatio and read by getResizedOriginalBitmap, so
     * getAspectRatio must run first.
     */
    int imagewidth, imageheight;
    /**
     * widthPixel is the full screen width; MaxResolution is that width capped at 550 and bounds
     * the longer side of the target size.
     */
    private int widthPixel, MaxResolution;
    private String imagePath;
    private Bitmap originalBmp;
    /**
     * EXIF rotation in degrees (0, 90, 180 or 270), applied after scaling in
     * getResizedOriginalBitmap.
     */
    private float orientation;


    /**
     * Set in initializeAllAct; holds the shared AdRequest so it is built once per process.
     */
    private MyApplication myApp = null;
    private CheckConnectivity checkConnectivity= null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so the rate and more items report the click as consumed; the other cases
        // overwrite it with super's answer.
        boolean handled = true;
        switch (item.getItemId()) {
            // The up arrow goes through onBackPressed, which opens the rating dialog instead of
            // leaving the screen directly.
            case android.R.id.home:
                onBackPressed();
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.action_rate:
                Uri uri = Uri.parse("market://details?id=com.enjoy.app.cartoon");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store screen out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it as a separate task.
                goToMarket.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.enjoy.app.cartoon")));
                }
                break;
            case R.id.action_more:
                // Opens the developer page, with the same web fallback as the rate item.
                Uri uri1 = Uri.parse("market://developer?id=Example+Developer");
                Intent goToMarket1 = new Intent(Intent.ACTION_VIEW, uri1);
                goToMarket1.addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY
                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    startActivity(goToMarket1);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Example+Developer")));
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Must run after setContentView because it looks up the toolbar in the inflated layout; the up
     * arrow it enables arrives as android.R.id.home in onOptionsItemSelected.
     */
    public void initToolBar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Pencil Sketch");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Undoes the registerReceiver call made during onCreate, so the receiver does not outlive
        // the activity.
        if (imageBroadcastReceiver != null) {
            unregisterReceiver(imageBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before initializeAllAct, which looks up views in this layout.
        setContentView(R.layout.first_activity);
        initializeAllAct();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Handler mHandler = new Handler();

        // After 6000 ms the top block is hidden and the bottom block shown; the Handler is created
        // on the main thread, so the Runnable runs there.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                topRelativeLayout.setVisibility(View.GONE);
                bottomRelativeLayout.setVisibility(View.VISIBLE);
            }
        },6000);
    }

    private void initializeAllAct() {
        topRelativeLayout=findViewById(R.id.topRel);
        bottomRelativeLayout=findViewById(R.id.bottomRel);
        // The cast succeeds only when MyApplication is the application class; otherwise it throws
        // ClassCastException.
        myApp = (MyApplication) getApplication();
        initToolBar();
        checkConnectivity=new CheckConnectivity(this);
        // The ad is requested only if a connection exists at creation; otherwise the ad view stays
        // unloaded for this activity's lifetime.
        if(checkConnectivity.haveNetworkConnection()) {
            initAdView();
        }

        originalBmp=null;
        btnstart = findViewById(R.id.PickFromGallery);
        textGallery = findViewById(R.id.textGallery);
        // Set up a broadcast receiver to receive image selections from the media chooser
        registerReceiver(imageBroadcastReceiver, new IntentFilter("lNc_imageSelectedAction"));

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        widthPixel = displaymetrics.widthPixels;
        // For example, a 1080-pixel-wide screen gives MaxResolution 550, while a 480-pixel-wide
        // one keeps 480.
        MaxResolution = widthPixel;

        if (MaxResolution > 550) {
            MaxResolution = 550;
        }
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/ostri_ori_regular.ttf");
        textGallery.setTypeface(custom_font);

        // From API 21 both views get the borderless ripple from the theme; older versions keep the
        // layout's own backgrounds.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            TypedArray a = obtainStyledAttributes(new int[] {R.attr.selectableItemBackgroundBorderless});
            int boundaryless = a.getResourceId(0, 0);
            btnstart.setBackgroundResource(boundaryless);
            textGallery.setBackgroundResource(boundaryless);
            a.recycle();
        }
        btnstart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker accepts up to 20 images, but imagedataSet opens the editor with the
                // first path only.
                MediaChooser.setSelectionLimit(20);
                startActivity(new Intent(FirstActivity.this, ImageHomeFragmentActivity.class));
            }
        });
        textGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaChooser.setSelectionLimit(20);
                startActivity(new Intent(FirstActivity.this, ImageHomeFragmentActivity.class));
            }
        });


    }
    private void initAdView() {
        // Built once and stored on the application object, so later loads reuse the same request.
        if (myApp.adRequest == null) {
            myApp.adRequest = new AdRequest.Builder().build();
        }
        nativeAdView = findViewById(R.id.adView);
        nativeAdView.loadAd(myApp.adRequest);
    }
    private void imagedataSet(List<String> filePathList) {
        // Expects at least one path, because an empty list throws IndexOutOfBoundsException; the
        // path string is parsed as a Uri for the editor.
        imagePath = filePathList.get(0);
        StartImageRemaker(Uri.parse(imagePath));
    }

    /**
     * Reads "imagePath" from the launching intent and decodes it; the three calls must run in this
     * order because getResizedOriginalBitmap reads the orientation and target size set by the
     * first two. A missing extra leaves everything unchanged.
     */
    public void GetImage() {
        try {
            imagePath = getIntent().getStringExtra("imagePath");
            if (imagePath != null) {
                orientation = getImageOrientation(imagePath);
                getAspectRatio(imagePath);
                originalBmp = getResizedOriginalBitmap();
                // A null result means the file could not be decoded, so the user is told and the
                // screen closes.
                if (originalBmp == null) {
                    Toast.makeText(getApplicationContext(), "unsupported image file", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        } catch (OutOfMemoryError e) {
            // Decoding a large image can exhaust the heap; the bitmap is cleared and the screen
            // closes rather than staying open with no image.
            Toast.makeText(getApplicationContext(), "Insufficient memory, please free some memory space", Toast.LENGTH_SHORT).show();
            originalBmp = null;
            finish();

        } catch (Exception e) {
            // Any other failure leaves originalBmp null without a message and keeps the screen
            // open.
            originalBmp = null;
        }
    }

    /**
     * Only the three pure rotation tags map to 90, 180 or 270; normal, flipped or transposed tags,
     * a missing tag and an unreadable file all give 0.
     */
    private float getImageOrientation(String imagePath) {
        float imageOrientation = 0;
        try {
            ExifInterface ei = new ExifInterface(imagePath);
            int exifOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Map the EXIF orientation to a rotation in degrees
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
                imageOrientation = 90;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
                imageOrientation = 180;
            } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                imageOrientation = 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageOrientation;
    }

    /**
     * Reads only the header and fits the longer side to MaxResolution while keeping the ratio:
     * 4000x3000 gives ratio 1.33 and a target of 550x412, and 3000x4000 gives 412x550. Both
     * results are truncated to int.
     */
    private void getAspectRatio(String pathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        float ratio = (float) options.outWidth / options.outHeight;
        float w, h;
        if (ratio > 1) {
            w = MaxResolution;
            h = w / ratio;
        } else {
            h = MaxResolution;
            w = h * ratio;
        }
        imagewidth = (int) w;
        imageheight = (int) h;
    }


    /**
     * Decodes in two passes: a bounds-only read to choose a power-of-two inSampleSize, then a full
     * decode that a Matrix scales to imagewidth x imageheight and rotates by orientation.
     */
    public Bitmap getResizedOriginalBitmap() {
        Bitmap bmp = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first stream is consumed by the bounds read, so it is closed and a new stream is
            // opened for the real decode.
            FileInputStream bounds = new FileInputStream(imagePath);
            BitmapFactory.decodeStream(bounds, null, options);
            bounds.close();
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            int max_width = imagewidth;
            int max_height = imageheight;

            int inSampleSize = 1;

            // Halve the sample dimensions until they fit the target width
            while (true) {
                // The decoded width stays above max_width: a 4000-wide image with max 550 halves
                // to 2000, then 1000 (inSampleSize 4), and stops because 500 is not above 550.
                if (originalWidth / 2 > max_width) {
                    originalWidth /= 2;
                    originalHeight /= 2;
                    inSampleSize *= 2;
                } else {
                    break;
                }
            }

            // Factors map the estimated subsampled size to the target, such as 550/1000 = 0.55 and
            // 412/750 ≈ 0.55 for a 4000x3000 image; an image narrower than the target gives
            // factors above 1 and is enlarged.
            float sx = ((float) max_width / originalWidth);
            float sy = ((float) max_height / originalHeight);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inSampleSize = inSampleSize;
            // With inScaled false there is no density scaling, so inSampleSize is the only
            // reduction before the matrix; ARGB_8888 keeps full colour and alpha.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(imagePath);
                bmp = BitmapFactory.decodeStream(fis, null, options);
                // An undecodable file gives null, which GetImage reports as unsupported.
                if (bmp == null) {
                    return null;
                }
                Matrix matrix = new Matrix();
                // Scaling comes before rotation, so a 90 or 270 degree turn swaps the final width
                // and height; the true flag filters the resample.
                matrix.postScale(sx, sy);
                matrix.postRotate(orientation);
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the stream even if decoding throws.
                if (fis != null) {
                    fis.close();
                }
            }
        } catch (IOException e) {
        }
        // Null when the file is missing or could not be decoded; an IOException from the bounds
        // read or from closing is swallowed, and whatever bmp holds at that point is returned.
        return bmp;
    }


    @Override
    public void onBackPressed() {
        exitRatingDialog();
    }
    public void exitRatingDialog() {
        AppRater.newRatingBarView(FirstActivity.this);
    }


    // -----------------Image View Activity
    private void StartImageRemaker(Uri uri) {
        String[] menu_list = {"CROP"};
        // Passes the full screen width, not the 550 cap, along with a one-entry tool list; request
        // code 5 identifies the result.
        Intent i = new Intent(FirstActivity.this, ImageRemake.class);
        i.setData(uri);
        i.putExtra("picresolution", widthPixel);
        i.putExtra("tool_title", menu_list);
        startActivityForResult(i, 5);
    }

    /**
     * Returns true when the active network is connected or connecting; when there is no active
     * network, getActiveNetworkInfo returns null and the method returns false.
     */
    public boolean checkOnlineState() {
        ConnectivityManager CManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo NInfo = CManager.getActiveNetworkInfo();
        if (NInfo != null && NInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

}
