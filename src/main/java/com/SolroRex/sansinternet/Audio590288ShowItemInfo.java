/*
 * Shows an item's track-info dialog on the Audio590288 screen with just its title and description,
 * the other shared fields blanked.
 */
package com.SolroRex.sansinternet;

/**
 * Shows the track info without album details.
 */
final class Audio590288ShowItemInfo implements Runnable {
	final Audio590288 activity;
	final AudioItem item;
	
	Audio590288ShowItemInfo(final Audio590288 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		// Ids 3 and 2 match those used by the error runnable and the track info listener, so
		// change them together.
		activity.removeDialog(3);
		activity.endTrackInfoFetch();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}	
}
