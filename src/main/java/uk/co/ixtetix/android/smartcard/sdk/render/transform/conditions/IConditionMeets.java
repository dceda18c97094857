package uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions;

import java.util.HashMap;

/**
 * A render item's data condition, tested against the card's field values.
 */
public interface IConditionMeets {
    boolean Meets(HashMap<String, String> fieldData);
}
