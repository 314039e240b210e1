package com.SolroRex.sansinternet;

import android.widget.Toast;

final class Audio589699$19 implements Runnable {
		 final Audio589699 activity;
		
		 Audio589699$19(final Audio589699 recordIt) {
			this.activity  = recordIt;
		}
		
		@Override
		public final void run() {
			// Dialog 3 is closed before the toast. Duration 1 is a long toast.
			this.activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
		}
	}
