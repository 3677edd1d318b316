package com.gallevel.hinawi.androapp2020;

/**
 * Forwards item results to the owner and keeps the HTML of responses with the two status codes
 * handled here.
 */
final class Audio591500$16 implements ItemRequest.OnItemEventListener {
    final Audio591500 owner;
    final AudioItem item;

    Audio591500$16(Audio591500 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onItemResult(ItemResult result) {
        Audio591500.access$3300(owner, item, result);
    }

    @Override
    public final void onItemStatus(String html, int statusCode) {
        // Only codes -3 and -1 replace lastHtml, and other statuses leave it untouched.
        if (statusCode == -3 || statusCode == -1)
            owner.lastHtml = html;
    }
}
