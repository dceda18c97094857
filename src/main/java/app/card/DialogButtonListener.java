/*
 * Handles a dialog button press, with the kind choosing the action: 0 dismisses the dialog, 1
 * cancels it (which also fires any cancel listener), and any other value dismisses it. The shared
 * CANCEL, CLOSE and DISMISS instances let callers reuse one listener rather than create new ones.
 */
package app.card;

import android.content.DialogInterface;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
   public static final DialogButtonListener CANCEL = new DialogButtonListener(1);
   public static final DialogButtonListener CLOSE = new DialogButtonListener(2);
   public static final DialogButtonListener DISMISS = new DialogButtonListener(0);
   public final int kind;

   public DialogButtonListener(int kind) {
      this.kind = kind;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      switch(this.kind) {
      case 0:
         dialog.dismiss();
         return;
      case 1:
         dialog.cancel();
         return;
      default:
         dialog.dismiss();
      }
   }
}
