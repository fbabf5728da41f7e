/*
 * Starts the app from its launcher intent and checks the first screen, the play counter, the media
 * session and the looping silence clip. It keeps the ActivityController, so the activity can be
 * paused, stopped and restarted later, and then checks that the first player was released and that
 * a new one plays.
 */
package com.meldatia.app.iphotovr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

// The app started from its launcher intent. Run it alone with: mvn test -Dtest=LaunchTest
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartShowsAboutAndGridAndCountsThePlay() {
        // start is used instead of launch because the controller is needed for the lifecycle calls
        // below.
        ActivityController<MainActivity> app = AppHost.start(AppHost.launcherIntent());
        MainActivity activity = app.get();

        TextView about = activity.findViewById(R.id.txtAbout);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAbout).getVisibility());
        assertTrue(about.getText().toString().startsWith("Get "));
        GridView grid = activity.findViewById(R.id.gridButtonsSBS);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The labels are in adapter order; the count is checked first, so an extra or missing cell
        // fails before the loop.
        String[] labels = {"open", "mode", "play", "stretch", "help", "prefs", "smaller", "bigger", "exit"};
        assertEquals(labels.length, grid.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(labels[i], ((TextView) cell.findViewById(R.id.text)).getText().toString());
            assertNotNull(((ImageView) cell.findViewById(R.id.icon)).getDrawable());
        }
        // Robolectric gives each test empty preferences, so this first launch raises the count
        // from 0 to 1.
        assertEquals(1, activity.prefs.getInt("PLAYED_COUNT", 0));
        assertTrue(activity.mediaSession.isActive());
        // MediaPlayer.create only returns a player here because AppHost.start registered the
        // silence clip.
        assertTrue(activity.silencePlayer.isPlaying());
        assertTrue(activity.silencePlayer.isLooping());

        MediaPlayer first = activity.silencePlayer;
        app.pause().stop().restart(); // the user leaves and comes back
        // END is the released state; the old reference is kept to show it was released while the
        // activity plays a new player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(activity.silencePlayer.isPlaying());
    }
}
