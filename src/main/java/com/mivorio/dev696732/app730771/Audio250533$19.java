/*
 * Closes dialog 3 on the outer activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev696732.app730771;

import android.widget.Toast;

final class Audio250533$19
  implements Runnable
{
  final Audio250600 outer;

  Audio250533$19(Audio250600 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
