package com.gallevel.hinawi.androapp2020;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports in a long toast that track info could not be obtained.
 */
final class Audio590965$19 implements Runnable {
    final Audio590965 owner;

    Audio590965$19(Audio590965 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
