package com.telnono.free.muslimdailypro;

final class Audio363869$18 implements Runnable {
    @Override
	public final void run() {
        // Unlike the metadata listener, this calls checkTrackInfoLabels before the fields are
        // reset.
        audio.removeDialog(3);
        audio.checkForMusicData();
        audio.checkTrackInfoLabels();

        // This path has no metadata: only the title and description come from the item, and every
        // other track field is blanked.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.findTrackInfoFields();
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }

    final Audio363869 audio;

    final AudioItem item;

    Audio363869$18(Audio363869 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
