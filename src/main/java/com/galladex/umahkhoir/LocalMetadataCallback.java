/*
 * Writes a local track's details into one activity's track info fields and opens dialog 2 with
 * them. Title and description always come from the item, artist, album and year from the metadata
 * when there is any, and the shoutcast field is always cleared.
 */
package com.galladex.umahkhoir;

final class LocalMetadataCallback implements MetadataCallback { private final Audio528247 activity; private final AudioItem item; LocalMetadataCallback(final Audio528247 activity, final AudioItem item) {this.activity = activity; this.item = item;}

   @Override
   public final void onMetadata(final TrackMetadata metadata) {

      // Dialog 3 is closed first. The fields are then filled and the views refreshed before the
      // dialog is prepared and shown, so dialog 2 opens with this item's values.
      activity.removeDialog(3);
      // Reset runs before any field is written, so nothing it does can overwrite the values set
      // below.
      activity.resetTrackInfo();
      activity.trackInfoTitle = item.title;

      if (metadata != null) {
         activity.trackInfoArtist = metadata.artist;
         activity.trackInfoAlbum = metadata.album;
         activity.trackInfoYear = metadata.year;
      } else {
         // Without metadata, artist, album and year are empty strings rather than null.
         activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
      }

      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.refreshTrackInfoViews();
      activity.showingTrackInfo = true;
      activity.prepareTrackInfoDialog();
      activity.showDialog(2);
   }
}
