/*
 * A Runnable that shows the track-info dialog for an item whose tags were not read. It closes the
 * owner's progress dialog and refills the owner's trackInfo fields from the item's title and
 * description. It then sets showingTrackInfo and shows DIALOG_TRACK_INFO.
 */
package com.teldeto.momolandbaam;

			final class Audio359342_FallbackTrackInfoTask implements Runnable {

				final Audio359342 owner;
				final AudioItem item;

				Audio359342_FallbackTrackInfoTask(Audio359342 owner, AudioItem item)
				{
					super();
					this.owner = owner;
					this.item = item;
				}
				
				@Override
				public void run()
				{
					// Path with no track info, so every detail field becomes an empty string.
					// loadImage runs here before the title and image host are set.
					this.owner.removeDialog(Audio359342.DIALOG_GET_TRACK_INFO);
					this.owner.resetTrackInfo();
					this.owner.loadImage();
					this.owner.trackInfoTitle = this.item.title;		

					this.owner.trackInfoArtist = "";
					this.owner.trackInfoAlbum = "";
					this.owner.trackInfoYear = "";
					this.owner.trackInfoShoutcast = "";
					// The description is taken from the item; it is the one detail field besides
					// the title that is not set to an empty string.
					this.owner.trackInfoDescription = this.item.description;
					this.owner.loadImageHost();
					this.owner.showingTrackInfo = true;
					this.owner.showDialog(Audio359342.DIALOG_TRACK_INFO);
				}
			}
