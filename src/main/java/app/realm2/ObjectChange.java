package app.realm2;

import io.realm.k_2;
import io.realm.w_2;

/**
 * Pairs an emitted object with its changeset. A null changeset marks the first, initial emission.
 */
public class ObjectChange<E extends w_2> {

    private final E object;
    private final k_2 changeset;

    /**
     * Creates a new instance.
     *
     * @param object the object that has emitted a change.
     * @param changeset an object describing the changes or {@code null} if this is the initial emitted object.
     */
    public ObjectChange(E object, k_2 changeset) {
        this.object = object;
        this.changeset = changeset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance is never equal to this class.
        if (o == null || ObjectChange.class != o.getClass()) return false;
        ObjectChange that = (ObjectChange) o;
        // object must be non-null, because equals and hashCode dereference it without a check.
        if (!object.equals(that.object)) return false;

        return changeset != null ? changeset.equals(that.changeset) : that.changeset == null;
    }

    @Override
    public int hashCode() {
        int result = object.hashCode();
        // A null changeset contributes 0, which agrees with equals treating two null changesets as
        // equal.
        result = 31 * result + (changeset != null ? changeset.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ObjectChange{" +
                "object=" + object +
                ", changeset=" + changeset +
                '}';
    }
}
