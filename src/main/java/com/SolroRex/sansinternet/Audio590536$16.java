package com.SolroRex.sansinternet;

    final class Audio590536$16
            implements BadHtmlTask.ResultListener
    {

        @Override
        public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
        {
            // Passes along the item captured when this listener was created.
            this$0.showTrackInfo(audioItem, shoutcastinfo);
        }

        @Override
        public final void onBadHtml(String s, int i)
        {
            // Only codes -3 and -1 record the HTML. Every other code is ignored.
            switch (i)
            {
            default:
                return;

            case -3: 
            case -1: 
                this$0.lastBadHtml = s;
                break;
            }
        }

        final Audio590536 this$0;
        final AudioItem audioItem;

        Audio590536$16(Audio590536 audio, AudioItem audioitem)
        {
            this$0 = audio;
            audioItem = audioitem;
        }
}
