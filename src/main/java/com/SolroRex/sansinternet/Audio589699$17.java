package com.SolroRex.sansinternet;

final class Audio589699$17 implements TrackInfoCallback {
           final Audio589699              activity;
           final AudioItem item;
          
           Audio589699$17(final Audio589699 recordIt, final AudioItem recordItem) {
              this.activity  = recordIt;
              this.item  = recordItem;
           }
          
           @Override
           public final void onTrackInfo(final TrackInfo info) {
              // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
              this.activity.removeDialog(3);
              this.activity.showTrackInfoUI();
              this.activity.trackInfoTitle  = this.item.title;
              // When info is null, artist, album and year are cleared, so values from an earlier
              // track never show.
              if(info != null) {
                 this.activity.trackInfoArtist  = info.artist;
                 this.activity.trackInfoAlbum  = info.album;
                 this.activity.trackInfoYear  = info.year;
              }else {
                 this.activity.trackInfoArtist  = "";
                 this.activity.trackInfoAlbum  = "";
                 this.activity.trackInfoYear  = "";
              }
              this.activity.trackInfoShoutcast  = "";
              this.activity.trackInfoDescription  = this.item.description;
              this.activity.populateAndSizeTrackInfo();
              // The flag is set before showDialog(2), so the dialog is built while the flag is
              // already true.
              this.activity.showingTrackInfo  = true;
              this.activity.showDialog(2);
           }
        }
