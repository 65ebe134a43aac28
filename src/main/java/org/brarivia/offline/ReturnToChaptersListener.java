/*
 * Dialog button listener that opens the chapter menu on the activity it was built with, whatever
 * button index arrives.
 */
package org.brarivia.offline;

import android.app.Activity;
import android.content.DialogInterface;

final class ReturnToChaptersListener implements DialogInterface.OnClickListener {
  private final Activity owner;

  ReturnToChaptersListener(final Activity owner) {
    this.owner = owner;
  }

  @Override
  public void onClick(DialogInterface dialog, int ignored) {
    OfflineMenus.showChapters(this.owner);
  }
}
