/*
 * Failure path of Audio589699's track info lookup: it closes DIALOG_GETTING_TRACK_INFO and shows
 * unable_to_get_track_info as a long toast.
 */
package com.SolroRex.sansinternet;

import android.widget.Toast;

final class Audio589699ShowTrackInfoError implements Runnable {
		 final Audio589699 activity;
		
		 Audio589699ShowTrackInfoError(final Audio589699 activity) {
			this.activity = activity;
		}
		
		@Override
		public final void run() {
			// The progress dialog is closed before the toast.
			this.activity.removeDialog(Audio589699.DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
