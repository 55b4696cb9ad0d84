/*
 * Fallback for track info that fills the activity's fields from the AudioItem alone, using its
 * title and description with every other field blank, then refreshes the views, marks the info as
 * showing and opens dialog 2.
 */
package com.mivorio.dev341420.app417183;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio51843 activity;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio51843 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
	public final void run()
	{
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}

}
