package quaveria.model;

import android.graphics.Bitmap;

/**
 * How a known third-party applet is shown: its display name, logo and description.
 */
public class ThirdPartyApplet {
    public String name;
    public Bitmap logo;
    public String description;
}
