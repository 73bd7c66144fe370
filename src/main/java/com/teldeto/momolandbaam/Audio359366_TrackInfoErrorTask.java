/*
 * A Runnable that ends a failed track-info load on its Audio359366 screen: it takes down
 * GETTING_FILE_INFO_DIALOG and tells the user with a long toast.
 */
package com.teldeto.momolandbaam;

import android.widget.Toast;

			final class Audio359366_TrackInfoErrorTask implements Runnable {

				final Audio359366 owner;

				Audio359366_TrackInfoErrorTask(Audio359366 owner)
				{
					super();
					this.owner = owner;
				}
				
				@Override
				public void run()
				{
					this.owner.removeDialog(Audio359366.GETTING_FILE_INFO_DIALOG);
					// Closes dialog 3 and shows the error toast.
					Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}
			}
