/*
 * Builds and shows the app's dialogs and toasts. Most builders use one dialog theme and pass the
 * dialog returned by show() to tintDialogButtons, which colours the positive and negative buttons
 * with the accent colour. AlertDialog creates its buttons only once shown, so the tint must follow
 * show(). showConfirmDialog goes through showCustomDialog and showMessage goes through showDialog.
 * The about and Coursesight dialogs attach LinkClickListener instances whose kind picks the page
 * to open.
 */
package app.card;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import quaveria.global.AppMain;
import quaveria.reader.R;

import java.util.HashMap;

public class DialogHelper {
   public static void showAboutDialog(Context context) {
      Dialog dialog = new Dialog(context);
      // The two link views get kinds 0 and 1, which LinkClickListener maps to two different pages.
      dialog.setContentView(R.layout.about_dialog);
      ((TextView)dialog.findViewById(R.id.tvTandCsLink)).setOnClickListener(new LinkClickListener(context, 0));
      ((TextView)dialog.findViewById(R.id.tvWebsiteLink)).setOnClickListener(new LinkClickListener(context, 1));
      TextView versionView = (TextView)dialog.findViewById(R.id.tvVersion);
      TextView buildVersionView = (TextView)dialog.findViewById(R.id.tvBuildVersion);

      String buildVersion;
      // If the package lookup fails, both version fields keep the layout's text and the dialog
      // still opens.
      try {
         String versionName = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
         versionView.setText(String.format("%s %s", context.getResources().getString(R.string.about_app_version), versionName));
         PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
         // From API 28 the long version code is read; older releases only have the int versionCode
         // field.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            buildVersion = String.valueOf(packageInfo.getLongVersionCode());
         } else {
            buildVersion = String.valueOf(packageInfo.versionCode);
         }

         buildVersion = context.getResources().getString(R.string.about_build_version) + buildVersion;
         buildVersionView.setText(buildVersion);
      } catch (PackageManager.NameNotFoundException e) {
      }

      ((TextView)dialog.findViewById(R.id.tvOSVersion)).setText(String.format(context.getString(R.string.about_android_version), Build.VERSION.RELEASE));
      // The environment line is filled and made visible only when the platform headers contain
      // "server-platform"; otherwise it keeps its layout visibility.
      HashMap platformHeaders = AppMain.getPlatformHeaders();
      if (platformHeaders.containsKey("server-platform")) {
         TextView environmentView = (TextView)dialog.findViewById(R.id.tvBuildEnvironment);
         environmentView.setText(String.format(context.getString(R.string.about_environment), platformHeaders.get("server-platform")));
         environmentView.setVisibility(View.VISIBLE);
      }

      // The window's current attributes are copied so that only width and height change. -1 is
      // MATCH_PARENT, so the dialog fills the screen, and the attributes are applied after show().
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      params.copyFrom(dialog.getWindow().getAttributes());
      params.width = -1;
      params.height = -1;
      dialog.setTitle(context.getResources().getString(R.string.about));
      dialog.show();
      dialog.getWindow().setAttributes(params);
   }

   public static void showCitbDialog(Context context) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.GoCardaDialogTheme);
      builder.setView(LayoutInflater.from(context).inflate(R.layout.citb_dialog, null));
      builder.setPositiveButton(context.getResources().getString(R.string.ok), DialogButtonListener.CLOSE);
      tintDialogButtons(context, builder.show());
   }

   /**
    * A non-modal form of showCustomDialog, so the back key and outside taps can close the dialog.
    */
   public static void showConfirmDialog(Context context, String title, String message, String buttonText, DialogInterface.OnClickListener buttonListener, String secondButtonText, DialogInterface.OnClickListener secondButtonListener, View view) {
      showCustomDialog(context, title, message, buttonText, buttonListener, secondButtonText, secondButtonListener, view, false);
   }

   public static void showCoursesightDialog(Context context) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.GoCardaDialogTheme);
      View view = LayoutInflater.from(context).inflate(R.layout.coursesight_dialog, null);
      ((TextView)view.findViewById(R.id.tvCourseSightLink)).setOnClickListener(new LinkClickListener(context, 2));
      builder.setView(view);
      builder.setPositiveButton(context.getResources().getString(R.string.ok), DialogButtonListener.DISMISS);
      tintDialogButtons(context, builder.show());
   }

   /**
    * A null context shows nothing. Each button is added only when both its text and its listener
    * are non-null; the first pair becomes the negative button and the second the positive one. A
    * modal dialog is not cancelable, so only a button can close it.
    */
   public static void showCustomDialog(Context context, String title, String message, String buttonText, DialogInterface.OnClickListener buttonListener, String secondButtonText, DialogInterface.OnClickListener secondButtonListener, View view, boolean modal) {
      if (context != null) {
         AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.GoCardaDialogTheme);
         builder.setMessage(message);
         builder.setTitle(title);
         boolean cancelable;
         if (!modal) {
            cancelable = true;
         } else {
            cancelable = false;
         }

         builder.setCancelable(cancelable);
         if (view != null) {
            builder.setView(view);
         }

         if (buttonText != null && buttonListener != null) {
            builder.setNegativeButton(buttonText, buttonListener);
         }

         if (secondButtonText != null && secondButtonListener != null) {
            builder.setPositiveButton(secondButtonText, secondButtonListener);
         }

         tintDialogButtons(context, builder.show());
      }
   }

   public static void showDialog(Context context, String title, String message, String buttonText, DialogInterface.OnClickListener listener, boolean modal) {
      AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.GoCardaDialogTheme);
      builder.setMessage(message);
      builder.setTitle(title);
      boolean cancelable;
      if (!modal) {
         cancelable = true;
      } else {
         cancelable = false;
      }

      builder.setCancelable(cancelable);
      // The single button always goes in the positive slot.
      builder.setPositiveButton(buttonText, listener);
      tintDialogButtons(context, builder.show());
   }

   public static void showMessage(Context context, String title, String message) {
      // Messages are modal, and OK cancels the dialog through the shared CANCEL listener.
      showDialog(context, title, message, context.getResources().getString(R.string.ok), DialogButtonListener.CANCEL, true);
   }

   public static void showToast(Context context, String text, boolean shortDuration) {
      // 1 and 0 are Toast.LENGTH_LONG and Toast.LENGTH_SHORT, so passing false gives the long
      // duration.
      byte duration;
      if (!shortDuration) {
         duration = 1;
      } else {
         duration = 0;
      }

      Toast.makeText(context, text, duration).show();
   }

   private static void tintDialogButtons(Context context, AlertDialog dialog) {
      int sdkVersion = Build.VERSION.SDK_INT;
      int color = context.getColor(R.color.colorAccent);

      // -1 and -2 are the positive and negative button ids. getButton returns null for a button
      // the dialog never added, hence the checks.
      Button button = dialog.getButton(-1);
      if (button != null) {
         button.setTextColor(color);
      }

      button = dialog.getButton(-2);
      if (button != null) {
         button.setTextColor(color);
      }

   }
}
