package com.gallevel.hinawi.androapp2020;

/**
 * Shows dialog 2 with only the item's title and description, all other track fields empty.
 */
final class Audio590965$18 implements Runnable {
    final Audio590965 owner;
    final AudioItem item;

    Audio590965$18(Audio590965 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio590965.access$5300(owner);
        Audio590965.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio590965.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
