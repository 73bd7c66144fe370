/*
 * A Runnable that ends a failed track-info load on its Audio359342 screen: it takes down the
 * progress dialog and tells the user with a long toast.
 */
package com.teldeto.momolandbaam;

import android.widget.Toast;

			final class Audio359342_TrackInfoErrorTask implements Runnable {

				final Audio359342 owner;

				Audio359342_TrackInfoErrorTask(Audio359342 owner)
				{
					super();
					this.owner = owner;
				}
				
				@Override
				public void run()
				{
					this.owner.removeDialog(Audio359342.DIALOG_GET_TRACK_INFO);
					// Closes dialog 3 and shows the error toast.
					Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}
			}
