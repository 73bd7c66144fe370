package com.teldeto.momolandbaam;

/**
 * Shows the track info dialog with only the title and description
 * of the item.
 */
final class FallbackTrackInfoTask implements Runnable
{

  final Audio359377 owner;
  final AudioItem item;

  @Override
  public final void run()
  {
    // Show title and description only
    owner.removeDialog(Audio359377.PROGRESS_DIALOG_ID);
    owner.resetTrackInfo();
    owner.loadImage();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    owner.loadImageHost();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio359377.TRACK_INFO_DIALOG_ID);
  }

  FallbackTrackInfoTask(Audio359377 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
}
