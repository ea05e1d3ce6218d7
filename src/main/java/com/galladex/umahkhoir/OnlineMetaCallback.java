package com.galladex.umahkhoir;

/**
 * Bound to one activity and one item. A successful lookup is handed to the activity's track
 * info display.
 */
final class OnlineMetaCallback implements OnlineMetadataTask.Callback { private final Audio528247 activity; private final AudioItem item; OnlineMetaCallback(final Audio528247 activity, final AudioItem item) {this.activity = activity; this.item = item;}

   @Override
   
   public final void onTrackInfo(final TrackInfo trackinfo) { activity.showTrackInfo(item, trackinfo);
   }

   @Override
   public final void onError(final String html, final int trackinfo) {

      // Only codes -3 and -1 keep the returned HTML; other error codes are ignored.
      if (trackinfo == -3
      || trackinfo == -1) {
         activity.lastBadHtml = html;
      }
   }
}
