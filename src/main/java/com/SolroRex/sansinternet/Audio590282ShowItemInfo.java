/*
 * Shows the Audio590282 screen's track-info dialog for an item using only its own title and
 * description, replacing the loading dialog; it works dialogs, so it must run on the UI thread.
 */
package com.SolroRex.sansinternet;

/**
 * Shows the track info without album details.
 */
final class Audio590282ShowItemInfo implements Runnable {
	final Audio590282 activity;
	final AudioItem item;
	
	Audio590282ShowItemInfo(final Audio590282 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void run() {
		activity.removeDialog(Audio590282.DIALOG_TRACK_INFO_LOADING);
		activity.endTrackInfoFetch();
		activity.trackInfoTitle = item.title;
		// Blanked so that values still held from an earlier track do not show.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio590282.DIALOG_TRACK_INFO_DONE);
	}	
}
