/*
 * Opens a fixed web page in a viewer app when a link view is tapped, choosing the page from the
 * kind given at construction. DialogHelper passes 0 for the terms link, 1 for the website link and
 * 2 for the Coursesight link. Any value other than 0 or 1 opens the same page as 2.
 */
package app.card;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public final class LinkClickListener implements View.OnClickListener {
   public final Context context;
   public final int kind;

   public LinkClickListener(Context context, int kind) {
      this.kind = kind;
      this.context = context;
   }

   @Override
   public final void onClick(View view) {
      Intent intent;
      switch(this.kind) {
      case 0:
         intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.vendor.example/Privacy/TermsAndConditions"));
         this.context.startActivity(intent);
         break;
      case 1:
         intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.product.example"));
         this.context.startActivity(intent);
         break;
      default:
         intent = new Intent("android.intent.action.VIEW", Uri.parse("https://portal.training.example/"));
         this.context.startActivity(intent);
      }

   }
}
