/*
 * Picks one ad on a background thread and writes it into the shared AdInfo passed in. It resets
 * that AdInfo to the default exit drawable and downloads a list file into app storage, with a
 * second source as fallback. It then keeps entries whose flag column allows showing and whose
 * package is not installed. One candidate is drawn at random. Only if one of its image URLs
 * decodes does the shared AdInfo take that bitmap; every other outcome leaves the default.
 */
package app.photo;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meldatia.app.iphotovr.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.TimeZone;

public class AdLoader extends Thread {
    public final AdInfo adInfo;
    public final Context context;

    public AdLoader(AdInfo ai, Context ctx) {
        this.adInfo = ai;
        this.context = ctx;
    }

    @Override
    public void run() {
        super.run();

        // Resetting first means each early return and each swallowed exception below leaves the
        // default exit drawable in place.
        adInfo.imageResId = R.drawable.exit_meldatia;
        adInfo.packageName = "";
        adInfo.imageUrls = null;
        adInfo.bitmap = null;
        adInfo.caption = "";

        File f = new File(this.context.getFilesDir(), "ads.txt");

        // The second download's result is not checked. A file left by an earlier run also passes
        // the exists test, so an old list is used when both downloads fail.
        if (!AdInfo.downloadFile("https://ads.example/ads/?id=list", f)) {
            AdInfo.downloadFile("https://drive.google.com/uc?id=DRIVE_FILE_ID", f);
        }

        if (!f.exists()) return;

        ArrayList<String> lines = new ArrayList<>();
        String line;
        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            while ((line = br.readLine()) != null) {
                if (!line.trim().isEmpty()) lines.add(line);
            }
            br.close();
        } catch (IOException e) { }
        if (lines.isEmpty()) return; // nothing to show

        try {
            ArrayList<AdInfo> toDisplay = new ArrayList<>();
            String myPackageName = context.getPackageName();
            for (String line2 : lines) {
                if (!line2.startsWith("com.")) continue;
                // Runs of spaces or tabs collapse to one tab, so "com.x.y  G u1 u2" splits into
                // four columns, and columns 2 and 3 are the candidate URLs.
                line2 = line2.replaceAll("\\s+", "\t");
                String[] columns = line2.split("\\t");
                // Fewer than three columns means there is no image column, so the line is dropped.
                if (columns.length < 3) continue;
                // columns[0] == package name, columns[2... n] == image urls
                String pkg = columns[0].trim();
                String showDate = columns[1].trim();
                // "R" excludes the entry, "I" only shows it at a raw offset of UTC+5:30,
                // otherwise it needs "G" or "A"
                boolean shouldBeUsed = false;
                // "R" is tested first, so a flag such as "RG" still excludes the entry.
                if (showDate.contains("R"))
                    shouldBeUsed = false;
                else if (showDate.contains("I"))
                    shouldBeUsed = TimeZone.getDefault().getRawOffset() == 19800000;
                else
                    shouldBeUsed = showDate.contains("G") || showDate.contains("A");
                if (!shouldBeUsed) continue;
                ArrayList<String> urls = new ArrayList<String>();
                for (int i = 2; i < columns.length; ++i) {
                    String img = columns[i].trim();
                    if (img.startsWith("http"))
                        urls.add(columns[i]);
                }
                // The app's own package is never offered, whatever its flags say.
                if (!pkg.equals(myPackageName)) {
                    boolean shouldNotBeUsed = false;
                    PackageManager pm = context.getPackageManager();
                    try {
                        pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
                        // means the package already exists
                        shouldNotBeUsed = true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // means the package does not exist, display it
                    }
                    if (shouldNotBeUsed) continue;
                    toDisplay.add(new AdInfo(pkg, urls));
                }
            }
            // The default entry is always a candidate, so with n qualifying ads each has a 1 in
            // n+1 chance and the default keeps the reset state.
            toDisplay.add(new AdInfo("", R.drawable.exit_meldatia));
            // A size of 1 means only the default was added, so no ad qualified.
            if (toDisplay.size() == 1) return;
            final Random r = new Random();
            AdInfo ai = toDisplay.get(r.nextInt(toDisplay.size()));
            // The default entry has null imageUrls, and an ad with no http columns has an empty
            // list; both leave adInfo at its reset values.
            if (ai.imageUrls != null && !ai.imageUrls.isEmpty()) {
                // The first URL that decodes to a bitmap wins; one that is malformed or fails to
                // load is passed over. imageResId 0 marks that bitmap as the image to use.
                for (String u : ai.imageUrls) {
                    Bitmap bitmap = null;
                    try (InputStream in = new URL(u).openConnection().getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (IOException e) { }
                    if (bitmap != null) {
                        adInfo.imageResId = 0;
                        adInfo.packageName = ai.packageName;
                        adInfo.imageUrls = null;
                        adInfo.bitmap = bitmap;
                        adInfo.caption = ai.caption;
                        break;
                    }
                }
            }
        } catch (Exception e) { }
    }
}
