/*
 * Runnable that closes the owner's progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.teldeto.momolandbaam;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
  final Audio359377 owner;
  @Override
  public final void run()
  {
    owner.removeDialog(Audio359377.PROGRESS_DIALOG_ID);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  TrackInfoErrorTask(Audio359377 owner)
  {
    this.owner = owner;
  }

}
