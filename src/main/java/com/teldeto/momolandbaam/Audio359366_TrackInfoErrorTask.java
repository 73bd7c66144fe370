package com.teldeto.momolandbaam;

import android.widget.Toast;

			final class Audio359366_TrackInfoErrorTask implements Runnable {

				final Audio359366 owner;

				Audio359366_TrackInfoErrorTask(Audio359366 owner1)
				{
					super();
					this.owner = owner1;
				}
				
				@Override
				public void run()
				{
					this.owner.removeDialog(Audio359366.GETTING_FILE_INFO_DIALOG);
					// Closes dialog 3 and shows the error toast; duration 1 is Toast.LENGTH_LONG.
					Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
				}
			}
