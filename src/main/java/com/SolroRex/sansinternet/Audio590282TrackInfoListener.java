/*
 * Takes an album lookup's result for one item and shows it in the Audio590282 screen's track-info
 * dialog after closing the loading dialog; the item supplies title and description, and the result
 * supplies artist, album and year.
 */
package com.SolroRex.sansinternet;

/**
 * The listener for when the album info of a track has been looked up.
 */
final class Audio590282TrackInfoListener implements TrackInfoCallback {
	final Audio590282 activity;
	final AudioItem item;
	
	Audio590282TrackInfoListener(final Audio590282 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo info) {
		activity.removeDialog(Audio590282.DIALOG_TRACK_INFO_LOADING);
		activity.endTrackInfoFetch();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio590282.DIALOG_TRACK_INFO_DONE);
	}
}
