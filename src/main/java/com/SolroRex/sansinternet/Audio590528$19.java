package com.SolroRex.sansinternet;

import android.widget.Toast;

final class Audio590528$19 implements Runnable {
	final Audio590528 owner;

	Audio590528$19(Audio590528 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
