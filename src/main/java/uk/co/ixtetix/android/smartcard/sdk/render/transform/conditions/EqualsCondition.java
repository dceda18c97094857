package uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * IAmCondition needs no prefix and accepts any text. True when the whole field value equals any
 * "||"-separated item, ignoring case.
 */
public class EqualsCondition implements IConditionMeets {
    private String fieldName;
    private Boolean assertCondition;
    private String value;

    public EqualsCondition(String fieldName, String conditionValue, Boolean assertCondition)
    {
        this.fieldName = fieldName;
        // Blank values are stored as "" so a blank condition matches only a blank field value.
        this.value = StringUtils.isBlank(conditionValue) ? "" : conditionValue;
        this.assertCondition = assertCondition;
    }

    /**
     * Unlike ContainsCondition, the field value is not split on "|": condition "Mr||Ms" matches
     * field "ms" but not "Mr|Ms".
     */
    private static boolean DataValueMatch(String fromInput, String fieldDataValue) {
        if (StringUtils.isBlank(fromInput))
        {
            //If we have been given an empty condition value and the field value we have found is also empty the
            //return true because they are equal
            return StringUtils.isBlank(fieldDataValue);
        }

        //Split the fromInput into items where || is the delimiter. [Person]||[Male] will be split into two items.
        String[] items = fromInput.split(Pattern.quote("||"));
        //A match has not been found yet
        boolean isEqualTo = false;

        for (String item : items) {
            //Check this item against the value representing the field we are attempting to match.
            isEqualTo = item.toLowerCase().equals(fieldDataValue.toLowerCase());
            //If we have found a match, then stop looking
            if (isEqualTo) {break;}
        }

        //If we still have false then there is not match
        return isEqualTo;
    }

    public static IConditionMeets IAmCondition(String fieldName, String fromInput, Boolean assertCondition)
    {
        //PRECONDITIONS
        //  No field name no condition
        if (StringUtils.isBlank(fieldName)) return null;
        // A null or blank fromInput becomes a condition that requires a blank field value.
        return new EqualsCondition(fieldName, fromInput, assertCondition);
    }

    /**
     * Keys are looked up in lowercase. A missing field is never met, whatever assertCondition is.
     */
    @Override
    public boolean Meets(HashMap<String, String> fieldData) {
        //Has this method been called appropriately?
        if (fieldData == null) {return false;}

        //Determine if the retrieved value is appropriate?
        return  fieldData.containsKey(fieldName.toLowerCase()) &&
                DataValueMatch(value, fieldData.get(fieldName.toLowerCase())) == assertCondition;
    }
}
