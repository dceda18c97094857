/*
 * A serializable model holding an image's UUID, data string and name, whose equality and hash code
 * rest on the UUID alone, so records match by identity in hash-based collections.
 */
package rpl.android.cardrendertransform.models;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CardRenderImage implements Serializable {
    public UUID CardRenderImageID;
    public String Data;
    public String Name;

    public char Action;

    public CardRenderImage() {
    }

    public CardRenderImage(UUID cardRenderImageID, String data) {
        this.CardRenderImageID = cardRenderImageID;
        this.Data = data;
    }

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;

        // isAssignableFrom also accepts subclasses, and a null or unrelated argument leaves the
        // result false. Two records whose IDs are both null count as equal.
        if (object != null && CardRenderImage.class.isAssignableFrom(object.getClass())) {
           CardRenderImage other = (CardRenderImage) object;
            sameSame = new EqualsBuilder().
                    append(CardRenderImageID, other.CardRenderImageID).
                    isEquals();
        } return sameSame;
    }

    @Override
    public int hashCode() {
        // Hashes only the ID, matching equals, so equal records always share a hash.
        return new HashCodeBuilder().append(CardRenderImageID).toHashCode();
    }
}
