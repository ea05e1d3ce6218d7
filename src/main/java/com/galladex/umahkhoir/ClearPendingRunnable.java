/*
 * A Runnable that holds one activity and, each time it runs, acts on that activity's dialogs and
 * shows a toast; it keeps no other state, so one instance can be posted more than once.
 */
package com.galladex.umahkhoir;

import android.widget.Toast;

final class ClearPendingRunnable implements Runnable {

   private final Audio528247 activity;

   ClearPendingRunnable(final Audio528247 activity) {
      this.activity = activity;
   }
  
   @Override
   public final void run() {

      // Closes dialog 3 and tells the user, with a long toast, that no track info could be
      // fetched.
      activity.removeDialog(3);
         
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  
   }
}
