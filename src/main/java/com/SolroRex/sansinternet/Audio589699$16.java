package com.SolroRex.sansinternet;

final class Audio589699$16 implements BadHtmlTask.ResultListener {
    final Audio589699        activity;
    final AudioItem item;

    Audio589699$16(final Audio589699 recordIt, final AudioItem recordItem) {
          super();
          this.activity  = recordIt;
          this.item  = recordItem;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo track) {
          // Passes the loaded track to the activity together with the item that requested it.
          this.activity.showTrackInfo(this.item, track);
          return;
    }

    @Override
    public final void onBadHtml(final String s, final int n) {
          // Only error codes -1 and -3 keep the error text in lastBadHtml. All other codes are
          // dropped.
          switch(n) {
            default: {
               return;
            }
            case -3:
            case -1: {
   
            }
          }
    
          this.activity.lastBadHtml = s;
          return;
    }
}
