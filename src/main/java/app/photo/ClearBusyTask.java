/*
 * Runnable that sets the activity's exitPending flag back to false on whichever thread runs it.
 */
package app.photo;

import com.meldatia.app.iphotovr.MainActivity;

public class ClearBusyTask implements Runnable {
    public final MainActivity activity;

    public ClearBusyTask(MainActivity act) {
        this.activity = act;
    }

    @Override
    public void run() {
        activity.exitPending = false;
    }
}
