/*
 * Shows the result of an album lookup for one item in the Audio590528 screen's track-info dialog,
 * with the item's own title and description beside the looked-up artist, album and year.
 */
package com.SolroRex.sansinternet;

final class Audio590528TrackInfoListener implements TrackInfoCallback {
	final Audio590528 activity;
	final AudioItem item;

	Audio590528TrackInfoListener(Audio590528 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.activity.removeDialog(3);
		this.activity.endTrackInfoFetch();
		this.activity.trackInfoTitle = this.item.title;
		if (info != null) {
			this.activity.trackInfoArtist = info.artist;
			this.activity.trackInfoAlbum = info.album;
			this.activity.trackInfoYear = info.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
