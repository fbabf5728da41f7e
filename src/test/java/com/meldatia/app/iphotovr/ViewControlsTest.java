/*
 * Robolectric tests drive MainActivity by tapping named grid cells through AppHost, then check
 * views, toasts, dialogs and the shared preferences the activity reads on start. Before each test
 * three PNGs are written into one temporary folder; most tests open b, while the slideshow test
 * walks the folder in the order a, b, c. Preferences written in one activity are visible to a
 * later activity in the same test, and the mode test depends on that. The slideshow test uses real
 * sleeps and idles the main looper so that posted slideshow steps run.
 */
package com.meldatia.app.iphotovr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

// View mode, stretch, zoom, slideshow, help, settings and full screen.
@RunWith(RobolectricTestRunner.class)
public class ViewControlsTest {
    /**
     * A new folder is made for every test, so photos and preferences from earlier tests cannot
     * change which neighbours a photo has.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The three files share one folder; the slideshow and volume-key checks expect the order a, b,
     * c and a wrap from c back to a.
     */
    File a, b, c;

    @Before
    public void writeFolder() throws Exception {
        File dir = tmp.newFolder("photos");
        // The rotation test reads a bitmap width of 40 for b, so the first size argument is the
        // width; b is the only photo whose two colours differ.
        a = AppHost.photo(dir, "a.png", 30, 40, 0xff0000, 0xff0000);
        b = AppHost.photo(dir, "b.png", 40, 30, 0x00ff00, 0x123456);
        c = AppHost.photo(dir, "c.png", 50, 50, 0x0000ff, 0x0000ff);
    }

    @Test
    public void modeSwitchesToNormalViewAndANewStartKeepsIt() {
        MainActivity activity = AppHost.open(b);
        AppHost.clickCell(activity, "mode");
        assertEquals(View.GONE, activity.rightPhoto.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.dividerLine).getVisibility());
        // The normal-view grid has 7 cells, against 9 in the side-by-side grid checked later.
        assertEquals(7, ((GridView) activity.findViewById(R.id.gridButtons)).getAdapter().getCount());
        assertEquals(1, activity.prefs.getInt("TYPE", 0));

        // The second open starts with TYPE already 1, so it must come up in normal view before any
        // click; clicking "mode" again restores the 9-cell side-by-side layout and stores 0.
        MainActivity again = AppHost.open(b);
        assertEquals(View.GONE, again.rightPhoto.getVisibility());
        AppHost.clickCell(again, "mode");
        assertEquals(View.VISIBLE, again.rightPhoto.getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.dividerLine).getVisibility());
        assertEquals(9, ((GridView) again.findViewById(R.id.gridButtonsSBS)).getAdapter().getCount());
        assertEquals(0, again.prefs.getInt("TYPE", 1));
    }

    @Test
    public void stretchListSetsTheScaleTypeAndTheStretchWordCycles() {
        MainActivity activity = AppHost.open(b);
        AppHost.clickCell(activity, "stretch");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = dialog.getListView();
        assertEquals(3, rows.getAdapter().getCount());
        // The third row is rendered straight from the adapter, without being attached, just to
        // read its label.
        View row = rows.getAdapter().getView(2, null, rows);
        assertEquals("Crop to Fit", ((TextView) row.findViewById(R.id.txtMenuRow)).getText().toString());
        shadowOf(dialog).clickOnItem(2);
        // Whatever the item click posted runs before both photos' scale types are read.
        ShadowLooper.idleMainLooper();
        assertEquals(ImageView.ScaleType.CENTER_CROP, activity.leftPhoto.getScaleType());
        assertEquals(ImageView.ScaleType.CENTER_CROP, activity.rightPhoto.getScaleType());
        assertEquals(2, activity.prefs.getInt("STRETCH", 0));

        View stretchWord = activity.findViewById(R.id.btnStretch);
        String[] toasts = {"Stretch Mode: NONE", "Stretch Mode: FILL", "Stretch Mode: CROP"};
        ImageView.ScaleType[] types = {ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.CENTER_CROP};
        // The previous step left STRETCH at 2, so the word wraps first to 0; the trace is 2 → 0
        // (NONE, FIT_CENTER) → 1 (FILL, FIT_XY) → 2 (CROP, CENTER_CROP), and the toast, right
        // photo and preference are checked at each step.
        for (int mode = 0; mode < 3; mode++) {
            stretchWord.performClick();
            assertEquals(toasts[mode], ShadowToast.getTextOfLatestToast());
            assertEquals(types[mode], activity.rightPhoto.getScaleType());
            assertEquals(mode, activity.prefs.getInt("STRETCH", -1));
        }
    }

    @Test
    public void smallerAndBiggerStepTheWidthWithin60And100Percent() {
        MainActivity activity = AppHost.open(b);
        View photos = activity.findViewById(R.id.layoutPhotos);
        AppHost.clickCell(activity, "smaller");
        // One "smaller" takes zoom from 100 to 95, so the width is screenWidth * 95 / 100.
        assertEquals(activity.screenWidth * 95 / 100, photos.getLayoutParams().width);
        assertEquals(95, activity.prefs.getInt("PHOTO_ZOOM", 0));
        // One "bigger" would reach 100, so the two extra taps show that zoom stops at full width.
        for (int i = 0; i < 3; i++) AppHost.clickCell(activity, "bigger");
        assertEquals(activity.screenWidth, photos.getLayoutParams().width);
        // Ten 5-point steps from 100 would reach 50, but zoom stops at 60 after eight taps and the
        // later taps change nothing.
        for (int i = 0; i < 10; i++) AppHost.clickCell(activity, "smaller");
        assertEquals(activity.screenWidth * 60 / 100, photos.getLayoutParams().width);
        assertEquals(60, activity.prefs.getInt("PHOTO_ZOOM", 0));
    }

    /**
     * Polls up to 100 times at 20 ms, about two seconds, idling the main looper each time so
     * slideshow steps can run. It returns the current Uri even when nothing changed, and the
     * caller's equality check then fails.
     */
    static Uri waitForAnotherPhoto(MainActivity activity, Uri shown) throws InterruptedException {
        for (int i = 0; i < 100 && shown.equals(activity.currentUri); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return activity.currentUri;
    }

    @Test
    public void slideshowShowsTheNextPhotoEachIntervalUntilStopped() throws Exception {
        // Play with no photo loaded, and play in a folder holding only one photo, each give a
        // toast instead of a slideshow.
        AppHost.clickCell(AppHost.launch(AppHost.launcherIntent()), "play");
        assertEquals("No image loaded", ShadowToast.getTextOfLatestToast());
        File lone = AppHost.photo(tmp.newFolder("lone"), "only.png", 10, 10, 0, 0);
        AppHost.clickCell(AppHost.open(lone), "play");
        assertEquals("No more images in folder for Slideshow", ShadowToast.getTextOfLatestToast());

        MainActivity activity = AppHost.launch(AppHost.launcherIntent());
        // The picked photo reaches the activity as a result for request code 1001 carrying a's
        // Uri.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(a)));
        AppHost.settle(); // both neighbours of a are preloaded
        // The interval is stored as a string of milliseconds; 300 ms lets each step land well
        // inside the two-second poll.
        activity.prefs.edit().putString("SLIDESHOW_INTERVAL", "300").commit();
        AppHost.clickCell(activity, "play");
        assertTrue(activity.slideshowRunning);
        assertEquals(Uri.fromFile(b), waitForAnotherPhoto(activity, Uri.fromFile(a)));
        assertEquals(Uri.fromFile(c), waitForAnotherPhoto(activity, Uri.fromFile(b)));
        AppHost.clickCell(activity, "stop");
        assertFalse(activity.slideshowRunning);
        // Waiting two intervals after stop proves no step is still pending; a running slideshow
        // would have moved on from c.
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        assertEquals(Uri.fromFile(c), activity.currentUri);
        PhotosTest.key(activity, KeyEvent.KEYCODE_VOLUME_UP); // on from the last slide
        assertEquals(Uri.fromFile(a), activity.currentUri);
    }

    @Test
    public void helpShowsADialogWithClickableLinks() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent());
        AppHost.clickCell(activity, "help");
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        TextView message = help.findViewById(android.R.id.message);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.getText().length(), URLSpan.class);
        // The first link in the help text points at the buy_url string resource.
        assertEquals(activity.getString(R.string.buy_url), links[0].getURL());
    }

    @Test
    public void settingsShowTheIntervalScrollOnInfoAndApplyOnReturn() {
        MainActivity activity = AppHost.open(b);
        // With the dynamic background on by default, b does not give an opaque black background.
        assertNotEquals(0xff000000, ((ColorDrawable) activity.mainLayout.getBackground()).getColor());
        AppHost.clickCell(activity, "prefs");
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, opened.requestCode);
        assertEquals(SettingsActivity.class.getName(), opened.intent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened.intent).setup().get();
        ListPreference interval = (ListPreference) settings.findPreference("SLIDESHOW_INTERVAL");
        // An unset interval shows its default of 5 s in the summary.
        assertEquals("Time between slides\nCurrently set as 5 s", interval.getSummary().toString());
        ListView list = settings.findViewById(android.R.id.list);
        // Row 1 is the interval preference; its list dialog's item 2 writes "10000", and the
        // summary at once reads 10 s.
        shadowOf(list).performItemClick(1);
        AppHost.later(100); // the list dialog is drawn before it is tapped
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("10000", activity.prefs.getString("SLIDESHOW_INTERVAL", null));
        assertEquals("Time between slides\nCurrently set as 10 s", interval.getSummary().toString());

        shadowOf(list).performItemClick(0); // INFO
        // Tapping the INFO row smooth-scrolls the list to its last row.
        assertEquals(list.getAdapter().getCount() - 1, shadowOf(list).getSmoothScrolledPosition());

        // Row 5 is the DYNAMIC_BKG checkbox, which this tap turns off.
        shadowOf(list).performItemClick(5); // DYNAMIC_BKG
        assertFalse(activity.prefs.getBoolean("DYNAMIC_BKG", true));
        settings.finish();
        // Even a cancelled result makes the activity apply the settings again, so the background
        // turns opaque black.
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0xff000000, ((ColorDrawable) activity.mainLayout.getBackground()).getColor());
    }

    @Test
    public void systemBarsHideAgainAfterFiveSecondsAndRotationRefitsThePhoto() {
        // Storage access is granted before start so the file Uri in the view intent can be read.
        AppHost.grantStorage();
        ActivityController<MainActivity> controller = AppHost.start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(b), "image/png"));
        MainActivity activity = controller.get();
        View decor = activity.getWindow().getDecorView();
        // Starting from a view intent applies all of these immersive and layout flags at once.
        int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        assertEquals(hidden, decor.getSystemUiVisibility());

        AppHost.later(1000); // the controls hide, and with them the bars once more
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0); // the user swiped the bars in
        // After the user shows the bars they stay for 4.9 s and are hidden again by 5.1 s, so the
        // five-second delay counts from the visibility change.
        AppHost.later(4900);
        assertEquals(0, decor.getSystemUiVisibility());
        AppHost.later(200);
        assertEquals(hidden, decor.getSystemUiVisibility());

        int portraitWidth = activity.screenWidth;
        // Moving to landscape makes the activity measure a new screen width and give the photo
        // layout that full width, since zoom is still 100. The same photo stays loaded, with its
        // bitmap still 40 wide.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(activity.getResources().getConfiguration()));
        assertNotEquals(portraitWidth, activity.screenWidth);
        assertEquals(activity.screenWidth, activity.findViewById(R.id.layoutPhotos).getLayoutParams().width);
        assertEquals(Uri.fromFile(b), activity.currentUri);
        assertEquals(40, activity.currentBitmap.getWidth());
    }
}
