package com.SolroRex.sansinternet;

final class Audio590528$17 implements TrackInfoCallback {
	final Audio590528 owner;
	final AudioItem item;

	Audio590528$17(Audio590528 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo parsedInfo) {
		// The dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		this.owner.showTrackInfoUI();
		this.owner.trackInfoTitle = this.item.title;
		if (parsedInfo != null) {
			this.owner.trackInfoArtist = parsedInfo.artist;
			this.owner.trackInfoAlbum = parsedInfo.album;
			this.owner.trackInfoYear = parsedInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Always cleared, even when parsed info is present.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.populateAndSizeTrackInfo();
		// Set before showDialog so the flag is already true when the dialog is built.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
