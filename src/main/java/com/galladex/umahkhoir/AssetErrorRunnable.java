/*
 * Fills the activity's track info fields from an AudioItem alone and opens dialog 2 with them,
 * after removing dialog 3.
 */
package com.galladex.umahkhoir;

final class AssetErrorRunnable implements Runnable { private final Audio528247 activity; private final AudioItem item; AssetErrorRunnable(final Audio528247 activity, final AudioItem item) {this.activity = activity; this.item = item;}
	
   @Override
   public final void run() {

      // Shows track info from the item alone. Artist, album, year and stream fields are left
      // empty.
      activity.removeDialog(3);
      activity.resetTrackInfo();
      activity.prepareTrackInfoDialog();
      activity.trackInfoTitle = item.title;
	  
      activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      activity.refreshTrackInfoViews();
      // The flag is set before showDialog, so it already holds while the dialog is shown.
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
