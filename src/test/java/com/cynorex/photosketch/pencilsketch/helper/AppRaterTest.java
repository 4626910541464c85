/*
 * Shows AppRater's rating dialog over a real FirstActivity and checks what each control does. The
 * tests check which store page is started, whether a thanks toast appears, and whether the dialog
 * and the activity close. The last test drives app_launched against the shared preferences it
 * keeps, and checks when the prompt appears and when counting stops.
 */
package com.cynorex.photosketch.pencilsketch.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.widget.RatingBar;
import android.widget.TextView;

import com.cynorex.photosketch.pencilsketch.R;
import com.cynorex.photosketch.pencilsketch.photo.FirstActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own created and resumed
     * activity.
     */
    private final FirstActivity activity = Robolectric.buildActivity(FirstActivity.class).setup().get();

    private Dialog showDialog() {
        AppRater.newRatingBarView(activity);
        // The dialog is found through Robolectric's record of the latest shown dialog rather than
        // through a return value.
        return ShadowDialog.getLatestDialog();
    }

    private String nextPage() {
        // Each call removes the intent it returns, so a test sees only activities started since
        // its last check.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void dialogUsesTheAssetFontAndZoomsTheLogos() {
        Dialog dialog = showDialog();
        assertTrue(dialog.isShowing());
        // A typeface other than the default shows that a font was applied to the text.
        assertNotEquals(Typeface.DEFAULT, ((TextView) dialog.findViewById(R.id.textRate)).getTypeface());
        for (int logo : new int[]{R.id.logofitness, R.id.logocontacts, R.id.logoWater}) {
            assertNotNull(dialog.findViewById(logo).getAnimation());
        }
    }

    @Test
    public void noThanksClosesTheDialogAndFinishes() {
        Dialog dialog = showDialog();
        dialog.findViewById(R.id.rateButton).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingAboveThreeOpensTheStorePageAndFinishes() {
        Dialog dialog = showDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        // setRating fires the dialog's listener at once, so the started page is already queued.
        assertEquals("market://details?id=com.enjoy.app.cartoon", nextPage());
        // A rating above three shows no toast, unlike a rating of three.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingOfThreeOpensAnotherPageWithThanksAndFinishes() {
        Dialog dialog = showDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(3);
        assertEquals("market://details?id=com.app.PhotoRecovery", nextPage());
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoOpensItsStorePageAndKeepsTheDialog() {
        Dialog dialog = showDialog();
        // A logo click leaves the dialog up and the activity running.
        dialog.findViewById(R.id.logofitness).performClick();
        assertEquals("market://details?id=recoverphotos.restorephotos", nextPage());
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void appLaunchedPromptsFromTheThirdLaunchUntilDontShowAgain() {
        // The preference file name must match the one AppRater writes to.
        SharedPreferences prefs = activity.getSharedPreferences("pencilsketch.photosketch", Context.MODE_PRIVATE);
        AppRater.app_launched(activity);
        long firstLaunch = prefs.getLong("date_firstlaunch", 0);
        assertNotEquals(0, firstLaunch);
        AppRater.app_launched(activity);
        // Two launches are not enough for the prompt; the third shows the dialog, and the
        // first-launch time is not overwritten.
        assertNull(ShadowDialog.getLatestDialog());
        AppRater.app_launched(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, prefs.getLong("launch_count", 0));
        assertEquals(firstLaunch, prefs.getLong("date_firstlaunch", 0));

        // Clears the dialog record so the next null check sees only dialogs shown later.
        ShadowDialog.reset();
        // commit writes synchronously, so the next app_launched reads the flag.
        prefs.edit().putBoolean("dontshowagain", true).commit();
        AppRater.app_launched(activity);
        assertNull(ShadowDialog.getLatestDialog());
        // The count stays at 3, so a launch after opting out is not counted.
        assertEquals(3, prefs.getLong("launch_count", 0));
    }
}
