package com.zenbetro.mp3;

import android.os.AsyncTask;

/**
 * A background fetch of what is known about one track, for the track info dialog. The screens
 * keep the running fetch as a TrackInfoTask so they can cancel it whatever kind it is.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
