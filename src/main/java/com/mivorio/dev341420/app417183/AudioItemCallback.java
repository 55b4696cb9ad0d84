/*
 * Forwards a StreamInfoTask result for one item to the activity's showTrackInfo. On error it
 * stores the message in the activity's lastFailedUrl for codes -3 and -1 and ignores every other
 * code.
 */
package com.mivorio.dev341420.app417183;

final class AudioItemCallback implements StreamInfoTask.ItemCallback
{
    final AudioItem item;
    final Audio74418 activity;

    AudioItemCallback(Audio74418 aActivity, AudioItem aItem)
    {
        activity = aActivity;
        item = aItem;
    }

    @Override
    public final void onResult(AudioResult credsList)
    {
        activity.showTrackInfo(item, credsList);
    }

    @Override
    public final void onError(String msg, int errocCode)
    {
        // Only these error codes record the message.
        switch (errocCode) {
            case -3:
            case -1:
                activity.lastFailedUrl = msg;
            break;

        }
    }
}
