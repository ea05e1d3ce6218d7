/*
 * Receives OnlineMetadataTask results for one item and forwards them to the activity.
 */
package com.galladex.umahkhoir;

/**
 * Bound to one activity and one item. A successful lookup is handed to the activity's track
 * info display.
 */
final class OnlineMetaCallback implements OnlineMetadataTask.Callback { private final Audio528247 activity; private final AudioItem item; OnlineMetaCallback(final Audio528247 activity, final AudioItem item) {this.activity = activity; this.item = item;}

   @Override
   
   public final void onTrackInfo(final TrackInfo trackInfo) { activity.showTrackInfo(item, trackInfo);
   }

   /**
    * OnlineMetadataTask calls this before onTrackInfo, so lastBadHtml is already set when
    * showTrackInfo runs with the empty information; code -2 leaves it as it was.
    */
   @Override
   public final void onError(final String uri, final int code) {

      // Only codes -3 and -1 keep the stream's URI; other error codes are ignored.
      if (code == -3
      || code == -1) {
         activity.lastBadHtml = uri;
      }
   }
}
