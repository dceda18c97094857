/*
 * Describes one card element: position and size, render type, colour, alignment, font and
 * transparency settings as strings, an ID that links to a render image, and a display order.
 * Thickness and FontSize are nullable Integers, unlike the other numbers.
 */
package rpl.android.rendering;

import java.util.UUID;

public class RenderItem {
    public char Action;
    public boolean IsFront;
    public boolean IsBackground;
    public UUID CardRenderImageID;
    public UUID CardRenderItemID;
    public String Name;
    public String Data;
    public String DataField;
    public String DataConditions;
    public int X;
    public int Y;
    public int Width;
    public int Height;
    public String RenderType;
    public String CardSchemeTypeName;
    public String Colour;
    public String HAlign;
    public String VAlign;
    public String Font;
    public String FontStyles;
    public String Transparency;
    public String FillColour;
    public Integer Thickness;
    public Integer FontSize;
    public int DisplayOrder;
    public boolean IsPrintable;
}
