package com.telnono.free.muslimdailypro;

final class Audio363869$16 implements com.telnono.free.muslimdailypro.RemoteTrackInfoTask.Listener {
    @Override
	public final void onItemResolved(ShoutcastStatus status) {
        // Shows the stream status resolved for this item.
        audio.showTrackInfo(item, status);
    }

    @Override
	public final void onItemFailed(String url, int error) {
        // Only codes -3 and -1 record the URL as lastBadUrl. Every other code is ignored.
        switch (error) {
            case -3: {
                // falls through
            }

            case -1: {
                audio.lastBadUrl = url;
                break;
            }
        }
    }

    final Audio363869 audio;

    final AudioItem item;

    Audio363869$16(Audio363869 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
