/*
 * Takes fetched TrackInfo for an AudioItem and shows it in the activity: title and description
 * always come from the item, artist, album and year come from the info, and a null info blanks
 * those three; the views are then refreshed, the dialog prepared and dialog 2 opened.
 */
package com.mivorio.dev341420.app417183;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio51843 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio51843 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
	public final void onTrackInfo(TrackInfo info)
	{
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
		if(info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
	}

}
