package com.SolroRex.sansinternet;

final class Audio589699$18 implements Runnable {
		final Audio589699              activity;
		final AudioItem item;
		
		 Audio589699$18(final Audio589699 recordIt, final AudioItem recordItem) {
			this.activity  = recordIt;
			this.item  = recordItem;
		}
		
		@Override
		public final void run() {
			// Shows dialog 2 with only the item's title and description. The other fields are
			// cleared so earlier track values don't linger.
			this.activity.removeDialog(3);
			this.activity.showTrackInfoUI();
			this.activity.trackInfoTitle  = this.item.title;
			this.activity.trackInfoArtist  = "";
			this.activity.trackInfoAlbum  = "";
			this.activity.trackInfoYear  = "";
			this.activity.trackInfoShoutcast  = "";
			this.activity.trackInfoDescription  = this.item.description;
			this.activity.populateAndSizeTrackInfo();
			this.activity.showingTrackInfo  = true;
			this.activity.showDialog(2);
		}
	}
