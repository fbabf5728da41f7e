/*
 * Checks both paths of the back button, the exit dialog and its promo, the ad loader, and the
 * share, rate and about links. A stored play count chooses the path: startedBefore seeds
 * PLAYED_COUNT before launch and waits for the AdLoader threads, so each dialog is built from a
 * settled promo. backToExitDialog presses back and returns the dialog Robolectric showed last. The
 * ad test serves a PNG from a local HttpServer, writes an ads list into the app's files directory
 * and runs AdLoader directly on the test thread. The link tests read the intents the activity
 * started.
 */
package com.meldatia.app.iphotovr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import app.photo.AdInfo;
import app.photo.AdLoader;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

// Back and exit, the exit dialog with its promo and the ad loader, share/rate/buy links.
@RunWith(RobolectricTestRunner.class)
public class ExitTest {

    static MainActivity startedBefore(int times) throws InterruptedException {
        // commit writes synchronously before launch, so onCreate sees the count. LaunchTest shows
        // that a first start stores 1, so times 2 makes this launch the third start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("PLAYED_COUNT", times).commit();
        MainActivity activity = AppHost.launch(AppHost.launcherIntent());
        // Waiting here means the promo fields the dialog reads are final before any test presses
        // back.
        AppHost.adsLoaded();
        return activity;
    }

    static AlertDialog backToExitDialog(MainActivity activity) {
        activity.onBackPressed();
        // If back showed no dialog this is null, and the next line fails.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void backShowsTheGridThenAsksToPressAgain() throws Exception {
        MainActivity activity = startedBefore(0);
        View grid = activity.findViewById(R.id.gridButtonsSBS);
        // A delay of 0 followed by later(10) hides the grid, so the first back has something to
        // bring back.
        activity.scheduleControlsHide(0);
        AppHost.later(10);
        assertEquals(View.GONE, grid.getVisibility());

        activity.onBackPressed();
        assertEquals(View.VISIBLE, grid.getVisibility());
        activity.onBackPressed();
        // With a stored count of 0 this is only the first start, so the second back warns with a
        // toast instead of opening the dialog.
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.exitPending);
        // After 2000 ms the pending exit is dropped, and no dialog was shown at any point.
        AppHost.later(2000);
        assertFalse(activity.exitPending);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void afterThreeStartsBackOpensTheExitDialogWhoseButtonsCancelAndExit() throws Exception {
        MainActivity activity = startedBefore(2);
        AlertDialog dialog = backToExitDialog(activity);
        ImageView promo = dialog.findViewById(R.id.imgExitLogo);
        // Without an advertised app, the promo shows the built-in exit_meldatia drawable.
        assertEquals(R.drawable.exit_meldatia, shadowOf(promo.getDrawable()).getCreatedFromResId());

        dialog.findViewById(R.id.imgExitCancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel only dismisses the dialog; a second back opens it again, and the exit button
        // finishes the activity.
        assertFalse(activity.isFinishing());
        backToExitDialog(activity).findViewById(R.id.imgExit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePromoOpensThePublisherOrTheAdvertisedAppInTheStore() throws Exception {
        MainActivity activity = startedBefore(2);
        backToExitDialog(activity).findViewById(R.id.imgExitLogo).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // With no advertised package, the promo opens buy_url in the store package, and the
        // activity finishes as well.
        assertEquals(Uri.parse(activity.getString(R.string.buy_url)), store.getData());
        assertEquals("com.android.vending", store.getPackage());
        assertTrue(activity.isFinishing());

        activity = startedBefore(2);
        // Changing promoInfo.packageName after loading switches the link to that app's store page,
        // built from the package name.
        activity.promoInfo.packageName = "com.example.game";
        backToExitDialog(activity).findViewById(R.id.imgExitLogo).performClick();
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void adLoaderTakesAQualifyingAdFromTheListElseKeepsTheBuiltInImage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File image = AppHost.photo(context.getCacheDir(), "ad.png", 20, 10, 0xffff00, 0xffff00);
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort().
        HttpServer adService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        adService.createContext("/ad.png", exchange -> {
            byte[] png = Files.readAllBytes(image.toPath());
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(png); }
        });
        adService.start();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        // Marks this package as installed, so its line in the list has to be passed over.
        shadowOf(context.getPackageManager()).installPackage(installed);
        String url = " http://127.0.0.1:" + adService.getAddress().getPort() + "/ad.png\n";
        File list = new File(context.getFilesDir(), "ads.txt");
        // Three lines the loader must never pick: one for an installed package, one for this app's
        // own package, and one carrying RG.
        String skipped = "com.example.installed G" + url + context.getPackageName() + " A" + url + "com.example.retired RG" + url;
        try {
            // The game's line holds two addresses: /gone, which has no context on the server and
            // gets a 404, and /ad.png. This test expects the game, with the 20x10 PNG, to win in
            // the end.
            Files.write(list.toPath(), (skipped + "com.example.game G http://127.0.0.1:" + adService.getAddress().getPort() + "/gone" + url).getBytes());
            AdInfo ad = new AdInfo();
            // run() is called directly, so each load happens on the test thread without starting a
            // thread. The loop stops at the first bitmap and gives up after 40 tries.
            for (int i = 0; i < 40 && ad.bitmap == null; i++) // the built-in image is a candidate too
                new AdLoader(ad, context).run();
            assertEquals("com.example.game", ad.packageName);
            // A width of 20 proves the bitmap is the served ad.png, which is 20x10.
            assertEquals(20, ad.bitmap.getWidth());
            // A downloaded bitmap leaves no resource id set.
            assertEquals(0, ad.imageResId);

            // With only lines that never qualify, the loader falls back to the built-in image:
            // packageName becomes "", bitmap is null and imageResId is exit_meldatia.
            Files.write(list.toPath(), skipped.getBytes());
            new AdLoader(ad, context).run();
            assertEquals("", ad.packageName);
            assertNull(ad.bitmap);
            assertEquals(R.drawable.exit_meldatia, ad.imageResId);

            ad.packageName = "com.example.game";
            // With the list deleted, a packageName left from an earlier load is still reset to "".
            assertTrue(list.delete());
            new AdLoader(ad, context).run();
            assertEquals("", ad.packageName);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            adService.stop(0);
        }
    }

    @Test
    public void shareRateAndBuyOpenTheirLinks() throws Exception {
        MainActivity activity = startedBefore(0);
        activity.findViewById(R.id.imgShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent is wrapped in a chooser and carries share_url as its text.
        assertEquals(activity.getString(R.string.share_url), share.getStringExtra(Intent.EXTRA_TEXT));

        // The two arrays pair by index: imgRate opens rate_url and txtAbout opens buy_url, both in
        // the store package.
        int[] views = {R.id.imgRate, R.id.txtAbout};
        int[] links = {R.string.rate_url, R.string.buy_url};
        for (int i = 0; i < 2; i++) {
            activity.findViewById(views[i]).performClick();
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(Uri.parse(activity.getString(links[i])), store.getData());
            assertEquals("com.android.vending", store.getPackage());
        }
    }
}
