package com.gallevel.hinawi.androapp2020;

/**
 * On track info arrival, fills the owner's track-info fields and opens dialog 2 after closing
 * dialog 3.
 */
final class Audio591500$17 implements TrackInfoListener {
    final Audio591500 owner;
    final AudioItem item;

    Audio591500$17(Audio591500 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio591500.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with title and description from the item and empty
        // artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio591500.access$5100(owner);
        // The flag is set before showDialog so anything building dialog 2 sees it as true.
        owner.showingTrackInfo = true;
        Audio591500.access$5500(owner);
        owner.showDialog(2);
    }
}
