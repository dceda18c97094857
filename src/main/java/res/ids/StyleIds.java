/*
 * Holds style identifiers as int constants for lookup by name.
 */
package res.ids;

public final class StyleIds {
  public static final int TextAppearance_Compat_Notification = 2131689756;
  
  public static final int TextAppearance_Compat_Notification_Info = 2131689757;
  
  public static final int TextAppearance_Compat_Notification_Line2 = 2131689759;
  
  public static final int TextAppearance_Compat_Notification_Time = 2131689762;
  
  public static final int TextAppearance_Compat_Notification_Title = 2131689764;
  
  public static final int Widget_Compat_NotificationActionContainer = 2131689931;
  
  public static final int Widget_Compat_NotificationActionText = 2131689932;
  
  /**
   * Set in the static block, so it is not a compile-time constant and is read at run time rather
   * than inlined into callers.
   */
  public static final int Widget_Support_CoordinatorLayout;
  
  static {
    Widget_Support_CoordinatorLayout = 2131689979;
  }
}
