/*
 * A Runnable that shows the track-info dialog for an item whose tags were not read. It closes the
 * owner's GETTING_FILE_INFO_DIALOG and refills the owner's trackInfo fields from the item's title
 * and description. It then sets showingTrackInfo and shows TRACK_INFO_DIALOG.
 */
package com.teldeto.momolandbaam;

			final class Audio359366_FallbackTrackInfoTask implements Runnable {

				final Audio359366 owner;
				final AudioItem item;

				Audio359366_FallbackTrackInfoTask(Audio359366 owner, AudioItem item)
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
					this.owner.removeDialog(Audio359366.GETTING_FILE_INFO_DIALOG);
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
					this.owner.showDialog(Audio359366.TRACK_INFO_DIALOG);
				}
			}
