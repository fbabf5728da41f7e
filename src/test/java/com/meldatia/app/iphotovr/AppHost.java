/*
 * Starts MainActivity under Robolectric the way the system would, then lets tests decide when time
 * passes and when background work runs. start clears static state, sends AsyncTask work to a
 * PausedExecutorService and registers the silence clip with ShadowMediaPlayer before it builds the
 * activity. launch and open are shortcuts over start. settle and later drive the main looper and
 * the paused executor, so a test chooses when preloads finish. photo writes real image files with
 * ImageIO, and clickCell, tap and swipe deliver input through the view hierarchy.
 */
package com.meldatia.app.iphotovr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import app.photo.AdLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;

import javax.imageio.ImageIO;

// Test helpers: start the app in Robolectric as a user would, write real photos, touch the screen.
public final class AppHost {
    // The preloads' AsyncTasks run here, when settle() says, so that each test sees them finished.
    public static PausedExecutorService background;

    /**
     * Returns the activity after setup(), so it has already been created, started, resumed and
     * made visible.
     */
    public static MainActivity launch(Intent intent) {
        return start(intent).get();
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        MainActivity.folderUris = null; // static, so it would carry over from an earlier test
        // A new executor on every start means settle() can only run tasks queued by the activity
        // this test built.
        background = new PausedExecutorService();
        // From here on, AsyncTask.execute only queues on background; nothing runs until runAll is
        // called.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // The host's media stand-in has to know the silence clip, or MediaPlayer.create returns null.
        // It is given an hour: a short looping clip keeps the paused looper busy for ever once time passes.
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The second MediaInfo argument is a preparation delay of 0, so prepare completes without
        // the clock moving.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + R.raw.silence),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        // Work that onCreate hands to AsyncTask is still pending when this returns, until a test
        // calls settle().
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    // Waits for the AdLoader threads that onCreate starts, so that the promo is settled.
    public static void adsLoaded() throws InterruptedException {
        // Only live threads are listed, and join on a thread that has already ended returns at
        // once, so loaders that finished earlier cost nothing.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof AdLoader) t.join();
    }

    /**
     * The class name makes the intent explicit, so it reaches MainActivity directly.
     */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    public static MainActivity open(File photo) {
        // Granting before launch lets the activity read the photo at once; PhotosTest shows that a
        // VIEW launch without the grant asks for permission with request code 101 and shows
        // nothing.
        grantStorage();
        return launch(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/*"));
    }

    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * The grant comes first so a later permission check agrees with the result delivered here; the
     * callback is then called directly, as the system would call it after its dialog.
     */
    public static void permissionGranted(MainActivity activity, int requestCode) {
        grantStorage();
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
    }

    // Runs what the main thread has due, the preloads queued meanwhile, then their results.
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // runAll runs the tasks' background work on the test thread; their results are posted back
        // to the main looper, so without the second idle they would stay queued.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void later(long millis) {
        // Moves the clock forward and runs everything due by then; later(2000), for example, lets
        // a runnable posted with a 2000 ms delay fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // A photo of one colour but its top-left pixel; the format follows the name's ending.
    public static File photo(File dir, String name, int width, int height, int rgb, int topLeftRgb) throws IOException {
        // TYPE_INT_RGB has no alpha channel, so a colour such as 0x123456 is read back on Android
        // as the opaque 0xff123456.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
                image.setRGB(x, y, rgb);
        // Set after the fill so it overrides it; PhotosTest reads this pixel back as the screen
        // background.
        image.setRGB(0, 0, topLeftRgb);
        File f = new File(dir, name);
        // Every name that does not end in ".png" becomes a JPEG, ".jpeg" included; JPEG is lossy,
        // so a single differing pixel may not survive, and the test that reads it back uses a PNG.
        ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", f);
        return f;
    }

    public static void clickCell(MainActivity activity, String label) {
        // A viewMode of 0 selects the side-by-side grid; any other value selects the single grid.
        GridView grid = activity.findViewById(activity.viewMode == 0 ? R.id.gridButtonsSBS : R.id.gridButtons);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new cell just to read its label; the
            // position i is also passed as the row id.
            View cell = grid.getAdapter().getView(i, null, grid);
            if (label.equals(((TextView) cell.findViewById(R.id.text)).getText().toString())) {
                grid.performItemClick(cell, i, i);
                return;
            }
        }
        // A renamed or missing label fails the test here instead of silently clicking nothing.
        throw new AssertionError("no cell " + label);
    }

    public static void touch(View view, int action, long downTime, long time, float x) {
        // y is the view's vertical middle, and x is in root-view coordinates because the event is
        // dispatched from the root; for a view 400 pixels tall the touch lands at y 200.
        MotionEvent e = MotionEvent.obtain(downTime, time, action, x, view.getHeight() / 2f, 0);
        view.getRootView().dispatchTouchEvent(e); // through the window, as a finger would
        e.recycle();
    }

    public static void tap(View view, float x) {
        // DOWN and UP share the downTime t, which makes them one gesture; UP follows 50 ms later.
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, t, x);
        touch(view, MotionEvent.ACTION_UP, t, t + 50, x);
    }

    public static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, t, t, fromX);
        // One MOVE at the midpoint, so a swipe from 250 to 50 passes 150 at 20 ms and lifts at 50
        // after 40 ms.
        touch(view, MotionEvent.ACTION_MOVE, t, t + 20, (fromX + toX) / 2);
        touch(view, MotionEvent.ACTION_UP, t, t + 40, toX);
    }
}
