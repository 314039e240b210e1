package com.SolroRex.sansinternet;

final class Audio589699TrackInfoListener implements TrackInfoCallback {
           final Audio589699              activity;
           final AudioItem item;
          
           Audio589699TrackInfoListener(final Audio589699 activity, final AudioItem item) {
              this.activity = activity;
              this.item = item;
           }
          
           @Override
           public final void onTrackInfo(final TrackInfo info) {
              // The progress dialog is removed before the info dialog is shown, so both are never open
              // together.
              this.activity.removeDialog(Audio589699.DIALOG_GETTING_TRACK_INFO);
              this.activity.endTrackInfoFetch();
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
              this.activity.resetTrackInfoScroll();
              // The flag is set before showDialog, so the dialog is built while the flag is
              // already true.
              this.activity.showingTrackInfo  = true;
              this.activity.showDialog(Audio589699.DIALOG_TRACK_INFO);
           }
        }
