package com.SolroRex.sansinternet;

/**
 * The listener for when track info is found.
 */
final class Audio590282ShoutcastInfoListener implements BadHtmlTask.ResultListener {
	final Audio590282 activity;
	final AudioItem item;
	Audio590282ShoutcastInfoListener(final Audio590282 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public void onShoutcastInfo(final ShoutcastInfo info) {
		// Shown against the item captured when this listener was created.
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public void onBadHtml(final String url, final int code) {
		// Only the url of failures with codes NO_DATA and -3 is remembered
		switch (code) {
		case BadHtmlTask.NO_DATA:
		case -3:
			// Other codes leave the stored html as it was.
			activity.lastBadUrl = url;
			break;
		}
	}
}
