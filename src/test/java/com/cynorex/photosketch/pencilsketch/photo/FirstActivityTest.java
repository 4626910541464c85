/*
 * Checks FirstActivity under Robolectric with native graphics. The tests cover the manifest
 * launcher entry and its six-second panel swap, ad request building against a faked network, and
 * the online check. They also cover the toolbar links and their web fallback, back and up opening
 * the rating dialog, and GetImage's fitting, rotation, stream handling and refusal of an
 * undecodable file. Network state is set through the connectivity manager's shadow, before or
 * after a launch depending on whether the launch or a later call must see it.
 */
package com.cynorex.photosketch.pencilsketch.photo;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.cynorex.photosketch.pencilsketch.R;
import com.cynorex.photosketch.pencilsketch.helper.MyApplication;
import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstActivityTest {
    /**
     * Cast to read adRequest. The same application object lives through every launch in a test,
     * which is how later launches see a request built by an earlier one.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    private FirstActivity launch(Intent intent) {
        // A null intent gives the activity a default one.
        return Robolectric.buildActivity(FirstActivity.class, intent).setup().get();
    }

    private void network(NetworkInfo.State state) {
        // null means no active network at all; otherwise it is a Wi-Fi network in the given state.
        NetworkInfo info = state == null ? null : ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    @Test
    public void launcherOpensHomeScreenThatSwapsPanelsAfterSixSeconds() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(FirstActivity.class.getName(), launcher.getComponent().getClassName());
        FirstActivity activity = launch(launcher);
        assertEquals("Pencil Sketch", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // The home-as-up bit is set on the action bar.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.PickFromGallery).getVisibility());
        assertNotEquals(Typeface.DEFAULT, ((TextView) activity.findViewById(R.id.textGallery)).getTypeface());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topRel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottomRel).getVisibility());
        // Advancing the main looper by six seconds runs the delayed task that hides the top panel
        // and shows the bottom one.
        ShadowLooper.idleMainLooper(6000, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, activity.findViewById(R.id.topRel).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomRel).getVisibility());
    }

    @Test
    public void adRequestIsBuiltOnceWhenOnlineAndNeverOffline() {
        // Offline at launch, so no request is built.
        network(null);
        launch(null);
        assertNull(app.adRequest);
        network(NetworkInfo.State.CONNECTED);
        launch(null);
        AdRequest request = app.adRequest;
        assertNotNull(request);
        // A third launch while online reuses the same object, so the request is built once per
        // application.
        launch(null);
        assertSame(request, app.adRequest);
    }

    @Test
    public void onlineStateCountsAConnectionInProgress() {
        FirstActivity activity = launch(null);
        // The network is changed after launch, so checkOnlineState reads the current state on each
        // call.
        network(NetworkInfo.State.CONNECTING);
        assertTrue(activity.checkOnlineState());
        network(null);
        assertFalse(activity.checkOnlineState());
    }

    @Test
    public void menuOpensStorePagesOrTheWebWhenNoStoreAnswers() {
        FirstActivity activity = launch(null);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Without activity checking, an intent that nothing resolves is still recorded as started,
        // so the market Uris appear directly.
        toolbar.getMenu().performIdentifierAction(R.id.action_rate, 0);
        assertEquals("market://details?id=com.enjoy.app.cartoon", shadowOf(activity).getNextStartedActivity().getDataString());
        toolbar.getMenu().performIdentifierAction(R.id.action_more, 0);
        assertEquals("market://developer?id=Example+Developer", shadowOf(activity).getNextStartedActivity().getDataString());

        String web = "http://play.google.com/store/apps/details?id=com.enjoy.app.cartoon";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for the web page only. checkActivities then makes starting an
        // unresolved intent fail, so the market Uri fails and the next started activity is the web
        // page.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app).checkActivities(true);
        toolbar.getMenu().performIdentifierAction(R.id.action_rate, 0);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backAndUpArrowShowTheRatingDialogInsteadOfLeaving() {
        FirstActivity activity = launch(null);
        // Back shows the dialog instead of closing.
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // The up arrow arrives as android.R.id.home and does the same; neither finishes the
        // activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    private FirstActivity imageExtra(byte[] bytes) throws Exception {
        // Writes the bytes to a temporary file and launches with its path in the "imagePath"
        // extra.
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return launch(new Intent().putExtra("imagePath", file.getPath()));
    }

    @Test
    public void getImageFitsAndTurnsThePhotoAndRefusesAnUndecodableFile() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        FirstActivity activity = imageExtra(jpeg.toByteArray());
        ExifInterface exif = new ExifInterface(activity.getIntent().getStringExtra("imagePath"));
        // The orientation tag is written after launch and before GetImage, which reads it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        activity.GetImage();
        // 400x200 fitted to the 320 px screen is 320x160, then turned by 90 degrees.
        Bitmap bmp = activity.getResizedOriginalBitmap();
        assertEquals(160, bmp.getWidth());
        assertEquals(320, bmp.getHeight());
        // Each load closes both streams that it opens.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 5; i++) activity.getResizedOriginalBitmap();
        assertTrue(new File("/proc/self/fd").list().length < open + 5);
        assertFalse(activity.isFinishing());

        // A file of text cannot be decoded, so GetImage shows the toast and finishes.
        activity = imageExtra("not an image".getBytes());
        activity.GetImage();
        assertEquals("unsupported image file", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
