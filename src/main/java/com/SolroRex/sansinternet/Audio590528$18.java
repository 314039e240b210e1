package com.SolroRex.sansinternet;

final class Audio590528$18 implements Runnable {
	final Audio590528 owner;
	final AudioItem item;

	Audio590528$18(Audio590528 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// The same fields are filled as with parsed info, but artist, album and year are blanked,
		// so no stale values from an earlier track show.
		this.owner.removeDialog(3);
		this.owner.showTrackInfoUI();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.populateAndSizeTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
