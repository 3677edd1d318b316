package com.gallevel.hinawi.androapp2020;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a long toast that track info could not be obtained.
 */
final class Audio591500$19 implements Runnable {
    final Audio591500 owner;

    Audio591500$19(Audio591500 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
