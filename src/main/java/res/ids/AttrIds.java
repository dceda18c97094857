/*
 * Holds attribute identifiers as int constants for lookup by name.
 */
package res.ids;

public final class AttrIds {
  public static final int alpha = 2130903079;
  
  /**
   * Assigned in the static block rather than inline, so unlike the others it is not a compile-time
   * constant; callers read the field at run time instead of having the value copied into their own
   * code.
   */
  public static final int coordinatorLayoutStyle;
  
  public static final int font = 2130903258;
  
  public static final int fontProviderAuthority = 2130903260;
  
  public static final int fontProviderCerts = 2130903261;
  
  public static final int fontProviderFetchStrategy = 2130903262;
  
  public static final int fontProviderFetchTimeout = 2130903263;
  
  public static final int fontProviderPackage = 2130903264;
  
  public static final int fontProviderQuery = 2130903265;
  
  public static final int fontStyle = 2130903266;
  
  public static final int fontVariationSettings = 2130903267;
  
  public static final int fontWeight = 2130903268;
  
  public static final int keylines = 2130903317;
  
  public static final int layout_anchor = 2130903322;
  
  public static final int layout_anchorGravity = 2130903323;
  
  public static final int layout_behavior = 2130903324;
  
  public static final int layout_dodgeInsetEdges = 2130903368;
  
  public static final int layout_insetEdge = 2130903377;
  
  public static final int layout_keyline = 2130903378;
  
  public static final int statusBarBackground = 2130903472;
  
  public static final int ttcIndex = 2130903570;
  
  static {
    coordinatorLayoutStyle = 2130903207;
  }
}
