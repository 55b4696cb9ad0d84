package com.mivorio.dev341420.app417183;

final class TrackItemCallback implements StreamInfoTask.ItemCallback {
    final Audio51843 activity;
    final AudioItem item;

    TrackItemCallback(Audio51843 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onResult(AudioResult result) {
        activity.showShoutcastInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the returned url in lastBadUrl; other error codes are
        // ignored.
        if(code == -3 || code == -1)
            activity.lastBadUrl = url;
    }

}
