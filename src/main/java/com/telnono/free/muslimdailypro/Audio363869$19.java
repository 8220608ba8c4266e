package com.telnono.free.muslimdailypro;

import android.widget.Toast;

final class Audio363869$19 implements Runnable {
    @Override
	public final void run() {
        audio.removeDialog(3);
        // Removes dialog 3, then shows a Toast with duration 1, which is Toast.LENGTH_LONG.
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    final Audio363869 audio;

    Audio363869$19(Audio363869 audio) {
        this.audio = audio;
    }
}
