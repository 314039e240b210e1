package com.SolroRex.sansinternet;

final class Audio589699ShowItemInfo implements Runnable {
		final Audio589699              activity;
		final AudioItem item;
		
		 Audio589699ShowItemInfo(final Audio589699 activity, final AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public final void run() {
			// Shows the info dialog with only the item's title and description. The other fields are
			// cleared so earlier track values don't linger.
			this.activity.removeDialog(Audio589699.DIALOG_GETTING_TRACK_INFO);
			this.activity.endTrackInfoFetch();
			this.activity.trackInfoTitle  = this.item.title;
			this.activity.trackInfoArtist  = "";
			this.activity.trackInfoAlbum  = "";
			this.activity.trackInfoYear  = "";
			this.activity.trackInfoShoutcast  = "";
			this.activity.trackInfoDescription  = this.item.description;
			this.activity.resetTrackInfoScroll();
			this.activity.showingTrackInfo  = true;
			this.activity.showDialog(Audio589699.DIALOG_TRACK_INFO);
		}
	}
