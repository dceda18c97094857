package uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions;

import java.util.HashMap;

/**
 * A condition no kind of condition recognised; it is never met.
 */
public class UnknownCondition implements IConditionMeets {
    @Override
    public boolean Meets(HashMap<String, String> fieldData) {
        return false;
    }
}
