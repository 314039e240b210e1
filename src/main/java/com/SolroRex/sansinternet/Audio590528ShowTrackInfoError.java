/*
 * Failure path of Audio590528's track info lookup: it closes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.SolroRex.sansinternet;

import android.widget.Toast;

final class Audio590528ShowTrackInfoError implements Runnable {
	final Audio590528 activity;

	Audio590528ShowTrackInfoError(Audio590528 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
