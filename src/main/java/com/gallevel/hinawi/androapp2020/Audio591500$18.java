package com.gallevel.hinawi.androapp2020;

/**
 * Shows dialog 2 with only the item's title and description, all other track fields empty.
 */
final class Audio591500$18 implements Runnable {
    final Audio591500 owner;
    final AudioItem item;

    Audio591500$18(Audio591500 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio591500.access$5300(owner);
        Audio591500.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio591500.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
