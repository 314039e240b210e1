package com.SolroRex.sansinternet;

final class Audio590528$16 implements BadHtmlTask.ResultListener {
	final Audio590528 owner;
	final AudioItem item;

	Audio590528$16(Audio590528 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo t) {
		this.owner.showTrackInfo(this.item, t);
	}

	@Override
	public final void onBadHtml(String html, int reason) {
		// Only reasons -1 and -3 keep the page HTML in lastBadPageHtml. All other reasons drop it.
		switch (reason) {
		case -3:
		case -1:
			this.owner.lastBadPageHtml = html;
			break;
		case -7:
		case -6:
		case -5:
		case -4:
		case -2:
		default:
			return;
		}
	}
}
