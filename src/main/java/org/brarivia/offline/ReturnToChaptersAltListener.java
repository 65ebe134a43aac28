/*
 * Dialog button listener that reopens the chapter menu on the stored activity; which button was
 * pressed is ignored.
 */
package org.brarivia.offline;

import android.app.Activity;
import android.content.DialogInterface;

final class ReturnToChaptersAltListener implements DialogInterface.OnClickListener {
  private final Activity owner;

  ReturnToChaptersAltListener(final Activity owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int ignored) {
    OfflineMenus.showChapters(this.owner);
  }
}
