package com.SolroRex.sansinternet;

/**
 * The listener for when track info is found.
 */
final class Audio590282$16 implements BadHtmlTask.ResultListener {
	final Audio590282 owner;
	final AudioItem item;
	Audio590282$16(final Audio590282 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onShoutcastInfo(final ShoutcastInfo trackInfo) {
		// Shown against the item captured when this listener was created.
		owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public void onBadHtml(final String html, final int contentSourceId) {
		// Only the html of failures with codes -1 and -3 is remembered
		switch (contentSourceId) {
		case -1:
		case -3:
			// Other codes leave the stored html as it was.
			owner.lastBadHtml = html;
			break;
		}
	}
}
