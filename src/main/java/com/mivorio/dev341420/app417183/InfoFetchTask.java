package com.mivorio.dev341420.app417183;

import android.os.AsyncTask;

/**
 * A task that fetches the information of a track in the background: the tags of a file or the
 * status of a live stream. The pages keep the running one to cancel it.
 */
public abstract class InfoFetchTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
