package com.telnono.free.muslimdailypro;

final class Audio363869$17 implements TrackMetadataListener {
    @Override
	public final void onMetadataLoaded(TrackMetadata result) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.checkForMusicData();

        audio.trackInfoTitle = item.title;

        // A null result blanks artist, album and year, so values from an earlier track are never
        // shown.
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // The Shoutcast field is always blanked on this path, whatever the result.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.findTrackInfoFields();
        audio.trackInfoShowing = true;
        audio.checkTrackInfoLabels();
        audio.showDialog(2);
    }

    final Audio363869 audio;

    final AudioItem item;

    Audio363869$17(Audio363869 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
}
