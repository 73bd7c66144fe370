/*
 * Receives the tags read for an item and shows them on its Audio359366 screen. Title and
 * description come from the item; artist, album and year come from the TrackInfo. showingTrackInfo
 * is set before TRACK_INFO_DIALOG is shown.
 */
package com.teldeto.momolandbaam;

			final class Audio359366_TrackInfoLoadCallback implements TrackInfoCallback {

				final Audio359366 owner;
				final AudioItem item;

				Audio359366_TrackInfoLoadCallback(Audio359366 owner, AudioItem item)
				{
					super();
					this.owner = owner;
					this.item = item;
				}
				
				@Override
				public void onTrackInfo(TrackInfo info)
				{
					// Closes dialog 3 and clears the old track fields before refilling them, so
					// nothing from a previous track shows in dialog 2.
					this.owner.removeDialog(Audio359366.GETTING_FILE_INFO_DIALOG);
					this.owner.resetTrackInfo();
					this.owner.trackInfoTitle = this.item.title;		

					// Missing track info gives empty strings, never null, for artist, album and
					// year.
					if(info != null)
					{
						this.owner.trackInfoArtist = info.artist;
						this.owner.trackInfoAlbum = info.album;
						this.owner.trackInfoYear = info.year;
					}
					else
					{
						this.owner.trackInfoArtist = "";
						this.owner.trackInfoAlbum = "";
						this.owner.trackInfoYear = "";
					}

					// A tag read carries no shoutcast data, so this field is always emptied.
					this.owner.trackInfoShoutcast = "";
					this.owner.trackInfoDescription = this.item.description;
					this.owner.loadImageHost();
					this.owner.showingTrackInfo = true;
					// Unlike the fallback task, loadImage runs here after loadImageHost and after
					// every text field is set.
					this.owner.loadImage();
					this.owner.showDialog(Audio359366.TRACK_INFO_DIALOG);
				}
			}
