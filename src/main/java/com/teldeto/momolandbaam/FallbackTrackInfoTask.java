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
    owner.removeDialog(3);
    Audio359377.access$5300(owner);
    Audio359377.access$5500(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    Audio359377.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  FallbackTrackInfoTask(Audio359377 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
}
