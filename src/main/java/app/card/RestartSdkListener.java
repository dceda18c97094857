/*
 * Restarts the SDK setup screen when a dialog button is pressed. onClick starts
 * InitialiseSDKActivity and passes resetSdk as the boolean extra "EXTENDED_SDK_RESET", then
 * finishes the activity that showed the dialog.
 */
package app.card;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import quaveria.reader.InitialiseSDKActivity;

public final class RestartSdkListener implements DialogInterface.OnClickListener {
   public final Activity activity;
   public final boolean resetSdk;

   public RestartSdkListener(Activity activity, boolean resetSdk) {
      this.activity = activity;
      this.resetSdk = resetSdk;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      Activity activity = this.activity;
      boolean resetSdk = this.resetSdk;
      Intent intent = new Intent(activity, InitialiseSDKActivity.class);
      // Clearing the task removes the existing activities from the back stack, so Back cannot
      // return to the screen that showed the dialog.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      intent.putExtra("EXTENDED_SDK_RESET", resetSdk);
      activity.startActivity(intent);
      activity.finish();
   }
}
