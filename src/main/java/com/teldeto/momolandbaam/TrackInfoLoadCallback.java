/*
 * Fills the owner's track-info fields from the item and an optional TrackInfo, then shows the
 * track info dialog in place of the progress dialog.
 */
package com.teldeto.momolandbaam;

/**
 * Implementation of the {@link TrackInfoCallback} that shows the
 * track info dialog once the track info has been fetched.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback
{
  final Audio359377 owner;
  final AudioItem item;

  TrackInfoLoadCallback(Audio359377 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    owner.removeDialog(Audio359377.PROGRESS_DIALOG_ID);
    owner.resetTrackInfo();

    owner.trackInfoTitle = item.title;
    // A null info sets artist, album and year to empty strings, so the dialog shows only the title
    // and description.
    if (info != null)
    {
      owner.trackInfoArtist = info.artist;
      owner.trackInfoAlbum = info.album;
      owner.trackInfoYear = info.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.loadImageHost();
    owner.showingTrackInfo = true;
    owner.loadImage();
    owner.showDialog(Audio359377.TRACK_INFO_DIALOG_ID);
  }
}
