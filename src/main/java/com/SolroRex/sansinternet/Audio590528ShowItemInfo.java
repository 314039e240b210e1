/*
 * Shows an item's track-info dialog on the Audio590528 screen from its title and description
 * alone; it must run on the UI thread, since it works dialogs.
 */
package com.SolroRex.sansinternet;

final class Audio590528ShowItemInfo implements Runnable {
	final Audio590528 activity;
	final AudioItem item;

	Audio590528ShowItemInfo(Audio590528 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.endTrackInfoFetch();
		this.activity.trackInfoTitle = this.item.title;
		// Blanked so an earlier track's values do not stay.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
