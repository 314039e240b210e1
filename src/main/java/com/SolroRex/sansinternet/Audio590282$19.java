package com.SolroRex.sansinternet;

import android.widget.Toast;

/**
 * Shows a toast after the track info lookup fails.
 */
final class Audio590282$19 implements Runnable {
	final Audio590282 owner;

	Audio590282$19(final Audio590282 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Dialog 3 is removed on failure too, as on the success paths.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
