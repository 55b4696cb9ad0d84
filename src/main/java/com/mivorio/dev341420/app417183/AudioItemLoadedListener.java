/*
 * Receives loaded track info for one item. It removes dialog 3, clears the loading state, fills
 * the activity's track-info fields, refreshes and resets the display, then shows dialog 2.
 */
package com.mivorio.dev341420.app417183;

final class AudioItemLoadedListener implements TrackInfoCallback
{
    final AudioItem item;
    final Audio74418 activity;

    AudioItemLoadedListener(Audio74418 aActivity, AudioItem aItem)
    {
        activity = aActivity;
        item = aItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        Audio51968.clearTrackInfoLoading(activity);

        activity.trackInfoTitle = item.title;
        // Title and description always come from the item and the Shoutcast field is always
        // blanked; a null info leaves artist, album and year empty.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio51968.updateTrackInfoDisplay(activity);

        activity.showingTrackInfo = true;
        Audio51968.resetTrackInfoDisplay(activity);
        activity.showDialog(2);
    }

}
