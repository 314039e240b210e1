package com.SolroRex.sansinternet;

import android.widget.Toast;

/**
 * Shows a toast after the track info lookup fails.
 */
final class Audio590288ShowTrackInfoError implements Runnable {
	final Audio590288 activity;

	Audio590288ShowTrackInfoError(final Audio590288 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Dialog 3 is removed on failure too, as on the success paths.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
