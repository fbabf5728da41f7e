/*
 * Opens photos through the picker and through view and send intents, then browses them with
 * swipes, keys, media buttons, taps and double taps, and checks the background colour, EXIF
 * rotation and how URIs are turned into file paths. Each test gets a fresh folder with three
 * photos of distinct sizes and one text file, so a bitmap's width tells which photo is shown: a is
 * 30, b is 40 and c is 50. Preloads queued on AppHost.background only run when a test calls settle
 * or runAll, so tests can finish a preload before or after a move. MediaProvider answers the media
 * query used by the path test.
 */
package com.meldatia.app.iphotovr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import app.photo.ImageUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// Opening, browsing, turning photos, their background and EXIF orientation.
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    /**
     * A new temporary folder for each test, deleted afterwards, so deletions and extra photos stay
     * in their own test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    File dir, a, b, c;

    @Before
    public void writeFolder() throws Exception {
        dir = tmp.newFolder("photos");
        // Written in the order b, a, c while the tests expect folderUris a, b, c, so that order
        // cannot come from the order of writing. Only b has a top-left pixel (0x123456) that
        // differs from its fill.
        b = AppHost.photo(dir, "b.png", 40, 30, 0x00ff00, 0x123456);
        a = AppHost.photo(dir, "a.jpg", 30, 40, 0xff0000, 0xff0000);
        c = AppHost.photo(dir, "c.jpeg", 50, 50, 0x0000ff, 0x0000ff);
        // notes.txt never appears in folderUris, which shows that files other than images are left
        // out.
        Files.write(new File(dir, "notes.txt").toPath(), "not a photo".getBytes());
    }

    static List<Uri> uris(File... files) {
        List<Uri> list = new ArrayList<>();
        for (File f : files) list.add(Uri.fromFile(f));
        return list;
    }

    static void key(MainActivity activity, int keyCode) { // a press and its release, from a keyboard with arrows
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(action, keyCode);
            // Marks the key as coming from a keyboard with a D-pad, the kind of device that has
            // arrow keys.
            event.setSource(InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD);
            activity.dispatchKeyEvent(event);
        }
        // Settling after each press lets the preloads started by the move finish before the test's
        // assertions.
        AppHost.settle();
    }

    // As the system hands a media button to the session: through the session's own binder stub.
    static void mediaButton(MainActivity activity, int keyCode) {
        // The session's binder stub sits in the hidden field mCbStub, so it is read through
        // reflection.
        Object stub = ReflectionHelpers.getField(activity.mediaSession, "mCbStub");
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Calls the stub's hidden onMediaButton with a caller named com.example.headset, pid 1,
        // uid 1000, the button intent, sequence number 0 and no result receiver.
        ReflectionHelpers.callInstanceMethod(stub, "onMediaButton",
                ClassParameter.from(String.class, "com.example.headset"), ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, 1000), ClassParameter.from(Intent.class, button),
                ClassParameter.from(int.class, 0), ClassParameter.from(android.os.ResultReceiver.class, null));
        AppHost.settle();
    }

    @Test
    public void pickerShowsThePickedPhotoWithItsFolderOrJustThePickedOnes() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent());
        ShadowActivity shadow = shadowOf(activity);
        AppHost.clickCell(activity, "open");
        // The first tap on "open" only asks for storage with request code 100; no picker has been
        // started yet.
        assertEquals(100, shadow.getLastRequestedPermission().requestCode);
        assertNotEquals(Intent.ACTION_GET_CONTENT, shadow.getNextStartedActivityForResult().intent.getAction());

        AppHost.permissionGranted(activity, 100);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(1001, pick.requestCode);

        // A single picked photo brings in its whole folder, a, b, c, and shows b, which is 40x30.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(b)));
        assertEquals(uris(a, b, c), MainActivity.folderUris);
        assertEquals(40, activity.currentBitmap.getWidth());
        assertEquals(30, activity.currentBitmap.getHeight());

        // Several picks through ClipData give only those photos, in pick order c then a, and c
        // (width 50) is shown.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(c));
        clip.addItem(new ClipData.Item(Uri.fromFile(a)));
        Intent several = new Intent();
        several.setClipData(clip);
        activity.onActivityResult(1001, Activity.RESULT_OK, several);
        assertEquals(uris(c, a), MainActivity.folderUris);
        assertEquals(50, activity.currentBitmap.getWidth());
    }

    @Test
    public void viewSendAndSendMultipleOpenTheirPhotos() {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(b), "image/png");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(c));
        Intent sendMultiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris(c, a)));
        for (Intent intent : new Intent[] {view, send, sendMultiple}) {
            // Checks that the manifest's filters offer MainActivity first for all three intents.
            List<ResolveInfo> offered = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            assertEquals(MainActivity.class.getName(), offered.get(0).activityInfo.name);
        }

        MainActivity viewed = AppHost.launch(view);
        // A VIEW launch without the grant asks with request code 101 and shows nothing until
        // permission is granted.
        assertEquals(101, shadowOf(viewed).getLastRequestedPermission().requestCode);
        assertNull(viewed.currentUri);
        AppHost.permissionGranted(viewed, 101);
        assertEquals(Uri.fromFile(b), viewed.currentUri);
        assertEquals(uris(a, b, c), MainActivity.folderUris);
        assertNotNull(viewed.currentBitmap);

        // The earlier grant still holds within this test, so SEND opens c at once, with the whole
        // folder.
        MainActivity sent = AppHost.launch(send);
        assertEquals(Uri.fromFile(c), sent.currentUri);
        assertEquals(uris(a, b, c), MainActivity.folderUris);

        // SEND_MULTIPLE limits the list to c and a.
        MainActivity sentSeveral = AppHost.launch(sendMultiple);
        assertEquals(uris(c, a), MainActivity.folderUris);
        assertEquals(50, sentSeveral.currentBitmap.getWidth());
    }

    @Test
    public void swipeKeysMediaButtonsAndDpadBrowseAndWrap() {
        MainActivity activity = AppHost.open(a);
        View container = activity.findViewById(R.id.layoutPhotosContainer);

        // A swipe from right to left moves to the next photo, from a to b.
        AppHost.swipe(container, 250, 50);
        // Only the main looper runs here, so the preloads around b are queued but do not run yet.
        shadowOf(Looper.getMainLooper()).idle(); // the preloads around b start decoding
        assertEquals(Uri.fromFile(b), activity.currentUri);
        AppHost.swipe(container, 50, 250);
        AppHost.background.runAll(); // and end after the swipe back: a's neighbours are not theirs
        assertEquals(Uri.fromFile(a), activity.currentUri);

        key(activity, KeyEvent.KEYCODE_VOLUME_UP); // next, previous, next: the second photo
        assertEquals(Uri.fromFile(b), activity.currentUri);
        // VOLUME_UP moves to the next photo and VOLUME_DOWN to the previous one.
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(Uri.fromFile(a), activity.currentUri);

        // PLAY_PAUSE moves to the next photo and MEDIA_PREVIOUS goes back.
        mediaButton(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(Uri.fromFile(b), activity.currentUri);
        mediaButton(activity, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(Uri.fromFile(a), activity.currentUri);

        // From a, the first photo, DPAD_LEFT wraps to c, the last one; DPAD_RIGHT from c wraps
        // back to a.
        key(activity, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(Uri.fromFile(c), activity.currentUri);
        assertEquals(50, activity.currentBitmap.getWidth());
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Uri.fromFile(a), activity.currentUri);
        AppHost.later(1000); // the controls hide
        // With the controls hidden, BACK shows the grid again and leaves the photo where it is.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(Uri.fromFile(a), activity.currentUri);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gridButtonsSBS).getVisibility());
    }

    @Test
    public void aReadyPreloadIsShownAndRandomSlidesNeverRepeat() throws Exception {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent());
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(a)));
        // Runs the preload queued by the pick, so the next photo's bitmap is ready.
        AppHost.settle();
        assertNotNull(activity.nextBitmap);
        // Showing b at width 40 after this deletion proves the preloaded bitmap was used.
        assertTrue(b.delete()); // only the preloaded copy of b is left
        key(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(Uri.fromFile(b), activity.currentUri);
        assertEquals(40, activity.currentBitmap.getWidth());

        // The folder now holds a, c and d; the new pick below builds the list again with d.
        AppHost.photo(dir, "d.png", 20, 20, 0xffffff, 0xffffff);
        activity.prefs.edit().putBoolean("RANDOM_SLIDES", true).commit();
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(a)));
        // Twenty moves, a previous one every third time; with RANDOM_SLIDES each move has to land
        // on a different photo.
        for (int i = 0; i < 20; i++) {
            Uri before = activity.currentUri;
            key(activity, i % 3 == 0 ? KeyEvent.KEYCODE_VOLUME_DOWN : KeyEvent.KEYCODE_VOLUME_UP);
            assertNotEquals(before, activity.currentUri);
        }
    }

    @Test
    public void edgeTapsMoveAndOtherTapsToggleTheControls() {
        MainActivity activity = AppHost.open(a);
        // EDGE_NAV is set after launch; the taps below show it takes effect without a restart.
        activity.prefs.edit().putBoolean("EDGE_NAV", true).commit();
        View container = activity.findViewById(R.id.layoutPhotosContainer);
        View grid = activity.findViewById(R.id.gridButtonsSBS);
        AppHost.later(1000);
        assertEquals(View.GONE, grid.getVisibility());

        // A tap 2 pixels from the left edge moves back from a and wraps to c; later(600) lets the
        // tap's delayed handling run before the check.
        AppHost.tap(container, 2);
        AppHost.later(600);
        assertEquals(Uri.fromFile(c), activity.currentUri);
        // A tap 2 pixels from the right edge moves forward and wraps from c to a.
        AppHost.tap(container, activity.screenWidth - 2);
        AppHost.later(1000);
        assertEquals(Uri.fromFile(a), activity.currentUri);

        AppHost.tap(container, activity.screenWidth / 4f); // beside the grid
        AppHost.later(600);
        // A tap away from the edges shows the grid and the about bar, and a second tap hides both,
        // without changing the photo.
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAbout).getVisibility());
        AppHost.tap(container, activity.screenWidth / 4f); // beside the grid
        AppHost.later(600);
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAbout).getVisibility());
        assertEquals(Uri.fromFile(a), activity.currentUri);
    }

    @Test
    public void doubleTapTurnsThePhoto() {
        MainActivity activity = AppHost.open(b);
        View container = activity.findViewById(R.id.layoutPhotosContainer);
        // Two taps at the same point 100 ms apart turn b by 90 degrees, so its 40x30 bitmap
        // becomes 30x40.
        AppHost.tap(container, 100);
        AppHost.later(100);
        AppHost.tap(container, 100);
        assertEquals(90, activity.rotation);
        assertEquals(30, activity.currentBitmap.getWidth());
        assertEquals(40, activity.currentBitmap.getHeight());
    }

    @Test
    public void backgroundTakesTheTopLeftPixelUnlessTurnedOff() {
        MainActivity activity = AppHost.open(b);
        // The background takes b's top-left pixel, made opaque.
        assertEquals(0xff123456, ((ColorDrawable) activity.mainLayout.getBackground()).getColor());

        // With DYNAMIC_BKG off, moving away from b and back to it shows plain black instead.
        activity.prefs.edit().putBoolean("DYNAMIC_BKG", false).commit();
        key(activity, KeyEvent.KEYCODE_VOLUME_UP);
        key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(Uri.fromFile(b), activity.currentUri);
        assertEquals(0xff000000, ((ColorDrawable) activity.mainLayout.getBackground()).getColor());
    }

    @Test
    public void exifOrientationTurnsAPreloadedPhotoAndAnAbsentOrTextTagLeavesIt() throws Exception {
        File turned = AppHost.photo(dir, "e.jpg", 40, 30, 0x808080, 0x808080);
        ExifInterface exif = new ExifInterface(turned.getAbsolutePath());
        // Orientation 6 is the EXIF value for a 90-degree clockwise turn, so the 40x30 e.jpg
        // should be shown as 30x40.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        MainActivity activity = AppHost.launch(AppHost.launcherIntent());
        // The folder is now a, b, c, e, so after c the preload takes e, and showing it proves the
        // preloaded copy was turned too.
        activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(c)));
        AppHost.settle();
        assertEquals(Uri.fromFile(turned), activity.nextUri);
        key(activity, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(Uri.fromFile(turned), activity.currentUri);
        assertEquals(30, activity.currentBitmap.getWidth());
        assertEquals(40, activity.currentBitmap.getHeight());

        // A JPEG whose Orientation entry holds the text "x": an EXIF segment put in after its start.
        byte[] jpeg = Files.readAllBytes(a.toPath());
        byte[] exifText = {-1, -31, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
                0, 1, 1, 0x12, 0, 2, 0, 0, 0, 2, 'x', 0, 0, 0, 0, 0, 0, 0};
        File odd = new File(dir, "odd.jpg");
        try (FileOutputStream out = new FileOutputStream(odd)) {
            // The segment goes right after the JPEG's two-byte start marker, so it comes before
            // all of the file's own segments.
            out.write(jpeg, 0, 2);
            out.write(exifText);
            out.write(jpeg, 2, jpeg.length - 2);
        }
        // For a plain photo and for one whose tag is not a number, applyExifRotation hands back
        // the very same bitmap, unturned.
        for (File f : new File[] {a, odd}) {
            Bitmap plain = activity.decodeScaledBitmap(Uri.fromFile(f));
            assertSame(plain, ImageUtils.applyExifRotation(activity, Uri.fromFile(f), plain));
        }
        assertEquals(30, AppHost.open(turned).currentBitmap.getWidth()); // opened at once: turned too
        // A content URI whose path holds an encoded web address; its stream is registered below so
        // the resolver can open it.
        Uri cloud = Uri.parse("content://com.google.android.apps.photos.content/0/https%3A%2F%2Fphotos.example%2Fe");
        shadowOf(activity.getContentResolver()).registerInputStream(cloud, new FileInputStream(turned));
        // The orientation is read from the stream the resolver opens, which gives 6 for the turned
        // photo.
        assertEquals(6, ImageUtils.readOrientation(activity, cloud)); // a remote address is no file
    }

    // The media provider's stand-in: one image row, id 42, at a known path.
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, because Robolectric creates the provider instance itself; the test sets the path
         * after creating it.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            // A row is returned only for the selection "_id=?" with argument "42"; any other query
            // gets an empty cursor with the _data column.
            if ("_id=?".equals(selection) && "42".equals(args[0])) cursor.addRow(new Object[] {path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void fileDownloadAndMediaUrisResolveToPaths() {
        MainActivity activity = AppHost.launch(AppHost.launcherIntent());
        // Registers both authorities as answering DocumentsContract.PROVIDER_INTERFACE, which is
        // how the platform decides that a URI belongs to a documents provider.
        for (String authority : new String[] {"com.android.providers.downloads.documents", "com.android.providers.media.documents"}) {
            ResolveInfo documents = new ResolveInfo();
            documents.providerInfo = new ProviderInfo();
            documents.providerInfo.authority = authority;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), documents);
        }
        ProviderInfo media = new ProviderInfo();
        media.authority = "media";
        // Registers MediaProvider under the "media" authority, where a media document's id is
        // looked up.
        Robolectric.buildContentProvider(MediaProvider.class).create(media);
        MediaProvider.path = c.getAbsolutePath();

        // A file URI resolves straight to its path.
        assertEquals(a.getAbsolutePath(), ImageUtils.getRealPath(activity, Uri.fromFile(a)));
        assertEquals(b.getAbsolutePath(), ImageUtils.getRealPath(activity,
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "raw:" + b.getAbsolutePath())));
        assertEquals(c.getAbsolutePath(), ImageUtils.getRealPath(activity,
                DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:42")));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the default mode makes a 100x100 bitmap of any data
    public void anUndecodableFileShowsNothingAndALonePhotoHasNoNext() throws Exception {
        File other = tmp.newFolder("other");
        // Kept in a folder of its own so it has no photos to move to.
        File broken = new File(other, "broken.jpg");
        Files.write(broken.toPath(), "no image data".getBytes());
        MainActivity activity = AppHost.open(broken);
        // The URI is still taken as current, the bitmap stays null and the activity does not
        // finish.
        assertEquals(Uri.fromFile(broken), activity.currentUri);
        assertNull(activity.currentBitmap);
        assertFalse(activity.isFinishing());

        File lone = AppHost.photo(tmp.newFolder("lone"), "only.png", 10, 10, 0x00ffff, 0x00ffff);
        MainActivity single = AppHost.open(lone);
        // A folder with a single photo has no next URI, so VOLUME_UP leaves the same photo
        // showing.
        assertNull(single.getNextUri());
        key(single, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(Uri.fromFile(lone), single.currentUri);
        assertNotNull(single.currentBitmap);
    }
}
