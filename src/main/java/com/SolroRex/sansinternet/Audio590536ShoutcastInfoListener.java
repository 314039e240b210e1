/*
 * Routes a stream-info lookup's outcome for one item back to its Audio590536 screen: found info is
 * shown through showTrackInfo, and only two failure codes leave a mark.
 */
package com.SolroRex.sansinternet;

    final class Audio590536ShoutcastInfoListener
            implements BadHtmlTask.ResultListener
    {

        @Override
        public final void onShoutcastInfo(ShoutcastInfo info)
        {
            activity.showTrackInfo(item, info);
        }

        @Override
        public final void onBadHtml(String url, int code)
        {
            // Only codes -3 and NO_DATA record the HTML. Every other code is ignored.
            switch (code)
            {
            default:
                return;

            case -3: 
            case BadHtmlTask.NO_DATA: 
                // What is kept is the failing url passed in, not any page content.
                activity.lastBadUrl = url;
                break;
            }
        }

        final Audio590536 activity;
        final AudioItem item;

        Audio590536ShoutcastInfoListener(Audio590536 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
}
