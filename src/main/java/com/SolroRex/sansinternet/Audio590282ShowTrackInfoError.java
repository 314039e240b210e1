package com.SolroRex.sansinternet;

import android.widget.Toast;

/**
 * Shows a toast after the track info lookup fails.
 */
final class Audio590282ShowTrackInfoError implements Runnable {
	final Audio590282 activity;

	Audio590282ShowTrackInfoError(final Audio590282 activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// The loading dialog is removed on failure too, as on the success paths.
		activity.removeDialog(Audio590282.DIALOG_TRACK_INFO_LOADING);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
