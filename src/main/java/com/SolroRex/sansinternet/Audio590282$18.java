package com.SolroRex.sansinternet;

/**
 * Shows the track info without album details.
 */
final class Audio590282$18 implements Runnable {
	final Audio590282 owner;
	final AudioItem item;
	
	Audio590282$18(final Audio590282 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		owner.removeDialog(3);
		owner.showTrackInfoUI();
		owner.trackInfoTitle = item.title;
		// No album details exist on this path, so these are blanked rather than left from an
		// earlier track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.populateAndSizeTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}	
}
