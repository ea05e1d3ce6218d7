package com.galladex.umahkhoir;

import android.os.AsyncTask;

/**
 * A background lookup of a track's information, which the activity can cancel.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
