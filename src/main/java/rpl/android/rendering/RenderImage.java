/*
 * One render image: an action code, its ID, a name and string data.
 */
package rpl.android.rendering;

import java.util.UUID;

public class RenderImage {
    public char Action;
    public UUID CardRenderImageID;
    public String Name;
    public String Data;
}
