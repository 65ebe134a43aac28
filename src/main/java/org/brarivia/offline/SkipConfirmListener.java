/*
 * Confirm listener for the reader's skip dialog: it finishes the given reader as completed, just
 * as reaching the last page does.
 */
package org.brarivia.offline;

import android.content.DialogInterface;

final class SkipConfirmListener implements DialogInterface.OnClickListener {
  private final OfflineStory.Player player;

  SkipConfirmListener(final OfflineStory.Player player) {
    this.player = player;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.player.finish(true);
  }
}
