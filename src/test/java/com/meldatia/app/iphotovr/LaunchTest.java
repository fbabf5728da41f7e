package com.meldatia.app.iphotovr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// Job 1: the app started from its launcher intent. Run it alone with: mvn test -Dtest=LaunchTest
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    // The host's media stand-in has to know the silence clip, or MediaPlayer.create returns null.
    public static void knowSilenceClip() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + R.raw.silence),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    public static MainActivity launch(Intent intent) {
        knowSilenceClip();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    @Test
    public void launcherStartShowsAboutAndGridAndCountsThePlay() {
        MainActivity activity = launch(launcherIntent());

        TextView about = activity.findViewById(R.id.txtAbout);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAbout).getVisibility());
        assertTrue(about.getText().toString().startsWith("Get "));
        GridView grid = activity.findViewById(R.id.gridButtonsSBS);
        assertEquals(View.VISIBLE, grid.getVisibility());
        String[] labels = {"open", "mode", "play", "stretch", "help", "prefs", "smaller", "bigger", "exit"};
        assertEquals(labels.length, grid.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) {
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(labels[i], ((TextView) cell.findViewById(R.id.text)).getText().toString());
        }
        assertEquals(1, activity.prefs.getInt("PLAYED_COUNT", 0));
        assertTrue(activity.mediaSession.isActive());
        assertTrue(activity.silencePlayer.isPlaying());
        assertTrue(activity.silencePlayer.isLooping());
    }
}
