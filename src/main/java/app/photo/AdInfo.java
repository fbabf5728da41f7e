/*
 * Holds one ad entry, which is either a drawable resource id or a downloaded bitmap, along with
 * the package it promotes. It also offers a static helper that copies a URL's body into a file.
 * downloadFile takes the size from the connection's content length and reads exactly that many
 * bytes into memory before writing them out. It returns false on any exception. The constructors
 * fill the same fields: the default one uses the built-in exit drawable, and the URL form sets
 * imageResId to 0.
 */
package app.photo;

import android.graphics.Bitmap;

import com.meldatia.app.iphotovr.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;

public class AdInfo
{
    public int imageResId;
    public String packageName;
    public ArrayList<String> imageUrls;
    public Bitmap bitmap = null;
    public String caption;

    public static boolean downloadFile(String where, File f) {
        URL url;
        try {
            url = new URL(where);
            int fl = url.openConnection().getContentLength();
            // An unknown length (-1) or an empty body (0) stops before the file is opened, so f
            // keeps whatever it held. The size and the body come from two separate connections.
            if (fl <= 0) return false;
            byte[] buf = new byte[fl];
            // Each stream is closed even when reading or writing breaks off.
            try (DataInputStream dis = new DataInputStream(url.openStream())) {
                dis.readFully(buf);
            }
            try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(f))) {
                dos.write(buf);
                dos.flush();
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    public AdInfo() {
        this.imageResId = R.drawable.exit_meldatia;
        this.packageName = "";
        this.imageUrls = null;
        this.bitmap = null;
        this.caption = "";
    }

    public AdInfo(String pkg, int drw) {
        this.imageResId = drw;
        this.packageName = pkg;
        this.imageUrls = null;
        this.bitmap = null;
        this.caption = "";
    }

    public AdInfo(String pkg, ArrayList<String> urls) {
        this.imageResId = 0;
        this.packageName = pkg;
        this.imageUrls = urls;
        this.bitmap = null;
        this.caption = "";
    }
}
