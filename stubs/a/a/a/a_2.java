// Stand-in for the EXIF reader a.a.a.a_2, whose code this project does not hold. It has only the
// members that app.photo.ImageUtils.readOrientation calls, and hands on to the framework's
// android.media.ExifInterface.
package a.a.a;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class a_2 {
    // The byte order that c.f takes. The framework hands the values on already decoded, so f
    // does not need it.
    public final ByteOrder U = ByteOrder.BIG_ENDIAN;

    private final ExifInterface exif;

    public a_2(InputStream in) throws IOException {
        exif = new ExifInterface(in);
    }

    // The tag's attribute, or null when the image does not have the tag.
    public c e(String tag) {
        String value = exif.getAttribute(tag);
        return (value == null) ? null : new c(value);
    }

    public static class c {
        private final String value;

        c(String value) {
            this.value = value;
        }

        // The tag's value as an int; NumberFormatException when it is not a number.
        public int f(ByteOrder order) {
            return Integer.parseInt(value.trim());
        }
    }
}
