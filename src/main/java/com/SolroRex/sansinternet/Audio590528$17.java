package com.SolroRex.sansinternet;

final class Audio590528$17 implements TrackInfoListener {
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
		Audio590528.access$5300(this.owner);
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
		Audio590528.access$5100(this.owner);
		// Set before showDialog so the flag is already true when the dialog is built.
		this.owner.showingTrackInfo = true;
		Audio590528.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
