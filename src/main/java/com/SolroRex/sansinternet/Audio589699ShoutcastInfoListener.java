/*
 * Hands a stream-info lookup's result for one AudioItem back to its Audio589699 screen: found info
 * goes to showTrackInfo with that item, and some failure urls are kept in the activity's
 * lastBadUrl.
 */
package com.SolroRex.sansinternet;

final class Audio589699ShoutcastInfoListener implements BadHtmlTask.ResultListener {
    final Audio589699        activity;
    final AudioItem item;

    Audio589699ShoutcastInfoListener(final Audio589699 activity, final AudioItem item) {
          this.activity = activity;
          this.item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info) {
          this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onBadHtml(final String url, final int code) {
          // Only error codes NO_DATA and -3 keep the url in lastBadUrl. All other codes are
          // dropped.
          switch(code) {
            default: {
               return;
            }
            case -3:
            // The empty block leaves the switch and reaches the assignment below; default, though
            // written first, only takes codes that match neither case.
            case BadHtmlTask.NO_DATA: {
   
            }
          }
    
          this.activity.lastBadUrl = url;
    }
}
