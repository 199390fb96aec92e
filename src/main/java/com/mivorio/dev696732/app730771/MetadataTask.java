package com.mivorio.dev696732.app730771;

import android.os.AsyncTask;

/**
 * A background fetch of what is known about a track: its tags, or a stream's status. The page
 * keeps the running one so that it can cancel it; a cancelled task calls none of its listener's
 * methods, since AsyncTask then skips onPostExecute().
 */
abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
