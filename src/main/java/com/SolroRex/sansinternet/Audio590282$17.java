package com.SolroRex.sansinternet;

/**
 * The listener for when the album info of a track has been looked up.
 */
final class Audio590282$17 implements TrackInfoCallback {
	final Audio590282 owner;
	final AudioItem item;
	
	Audio590282$17(final Audio590282 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onTrackInfo(final TrackInfo albumInfo) {
		owner.removeDialog(3);
		owner.showTrackInfoUI();
		owner.trackInfoTitle = item.title;
		// Without album info these three fields are blanked, so values from an earlier track never
		// remain.
		if (albumInfo != null) {
			owner.trackInfoArtist = albumInfo.artist;
			owner.trackInfoAlbum = albumInfo.album;
			owner.trackInfoYear = albumInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is cleared on both paths.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateAndSizeTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
