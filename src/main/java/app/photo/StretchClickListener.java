/*
 * Handles a click in a choice dialog. The clicked index becomes the activity's stretchMode and is
 * stored under STRETCH, then the current photo and button grid are redrawn.
 */
package app.photo;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.meldatia.app.iphotovr.MainActivity;

public class StretchClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public StretchClickListener(MainActivity act) {
        this.activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.stretchMode = which;
        SharedPreferences.Editor ed = activity.prefs.edit();
        ed.putInt("STRETCH", which);
        // commit writes synchronously, so the mode is saved before the redraw starts.
        ed.commit();
        activity.showCurrentPhoto(true, 0);
        activity.refreshButtonGrid();
    }
}
