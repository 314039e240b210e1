/*
 * Carries one AudioItem through a BadHtmlTask for Audio590528. Success shows the parsed Shoutcast
 * info against that item, and a failure may record its url.
 */
package com.SolroRex.sansinternet;

final class Audio590528ShoutcastInfoListener implements BadHtmlTask.ResultListener {
	final Audio590528 activity;
	final AudioItem item;

	Audio590528ShoutcastInfoListener(Audio590528 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onBadHtml(String url, int code) {
		// Only codes NO_DATA and -3 keep the url in lastBadPageUrl. All other codes drop it.
		switch (code) {
		case -3:
		case BadHtmlTask.NO_DATA:
			this.activity.lastBadPageUrl = url;
			break;
		// These named codes fall through to default, so listing them changes nothing.
		case -7:
		case -6:
		case -5:
		case BadHtmlTask.IO_ERROR:
		case BadHtmlTask.HTTP_ERROR:
		default:
			return;
		}
	}
}
