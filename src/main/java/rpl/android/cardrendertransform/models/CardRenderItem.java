/*
 * A serializable model for one render item: its place and size in X, Y, Width and Height, its
 * fill, colour and font styling, its display order and front, background and printable flags. As
 * in CardRenderImage, equality and hashing use only CardRenderItemID, so two items with different
 * coordinates but the same ID are treated as the same item.
 */
package rpl.android.cardrendertransform.models;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CardRenderItem implements Serializable {

    public UUID CardRenderItemID;
    public UUID CardRenderImageID;
    public String CardSchemeTypeName;
    public String Name;
    public int DisplayOrder;
    public String RenderType;
    public String DataField;
    public String DataConditions;
    public String Data;
    public int X;
    public int Y;
    public int Width;
    public int Height;
    public String FillColour;
    public String Colour;
    public String Font;
    /**
     * FontSize and Thickness are boxed and may be null where no value is set, unlike the int
     * geometry fields, which default to 0.
     */
    public Integer FontSize;
    public String FontStyles;
    public String HAlign;
    public String VAlign;
    public String Transparency;
    public Integer Thickness;
    public boolean IsFront;
    public boolean IsBackground;
    public boolean IsPrintable;

    public char Action;

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        // Subclass instances are accepted too, and two items with null IDs compare as equal.
        if (object != null && CardRenderItem.class.isAssignableFrom(object.getClass())) {
            CardRenderItem other = (CardRenderItem) object;
            sameSame = new EqualsBuilder().
                    append(CardRenderItemID, other.CardRenderItemID).
                    isEquals();
        }
        return sameSame;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(CardRenderItemID).toHashCode();
    }
}
