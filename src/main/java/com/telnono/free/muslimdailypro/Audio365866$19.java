package com.telnono.free.muslimdailypro;

import android.widget.Toast;

final class Audio365866$19
  implements Runnable
{
  final Audio365866 activity;

  Audio365866$19(Audio365866 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first; a duration of 1 is the long toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
