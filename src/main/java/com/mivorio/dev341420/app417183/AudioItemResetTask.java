/*
 * Shows track info for one item with no loaded details. It removes dialog 3, clears loading, fills
 * the title and description from the item, blanks the other fields and shows dialog 2.
 */
package com.mivorio.dev341420.app417183;

final class AudioItemResetTask implements Runnable
{
    final AudioItem item;
    final Audio74418 activity;

    AudioItemResetTask(Audio74418 aActivity, AudioItem aItem)
    {
        activity = aActivity;
        item = aItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio51968.clearTrackInfoLoading(activity);
        // The display is reset here, before the fields are filled and updated, while the
        // loaded-info listener resets it after updating.
        Audio51968.resetTrackInfoDisplay(activity);

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio51968.updateTrackInfoDisplay(activity);

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
