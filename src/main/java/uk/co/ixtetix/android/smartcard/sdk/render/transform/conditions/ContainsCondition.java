package uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Written as "contains:<values>". It is true when any "||"-separated value equals a whole
 * "|"-separated item of the field value, ignoring case.
 */
public class ContainsCondition implements IConditionMeets {
    /**
     * Meets looks the field up by its lowercased name, so map keys must be lowercase. A missing
     * key is never met, whatever assertCondition is.
     */
    private String fieldName;
    private Boolean assertCondition;
    private String value;

    public ContainsCondition(String fieldName, String conditionValue, Boolean assertCondition)
    {
        this.fieldName = fieldName;
        // Blank condition values are stored as "" so null and whitespace-only input behave alike.
        this.value = StringUtils.isBlank(conditionValue) ? "" : conditionValue;
        this.assertCondition = assertCondition;
    }

    /**
     * Example: field "Red|Blue" with condition "blue||green" matches. "blu" does not, because
     * items must match in full, not as substrings.
     */
    private static boolean DataValueMatch(String conditionValues, String fieldDataValue) {
        //If we have been given an empty or null condition value and the field value we have found is also empty the
        //return true because they are equal
        if (StringUtils.isBlank(conditionValues) && StringUtils.isBlank(fieldDataValue))
            return true;

        //Split the container into items where | is the delimiter. e.g. red|blue will be split into two items.
        String[] containers = fieldDataValue.toLowerCase().split(Pattern.quote("|"));

        //Split the contained into items where ||is the delimiter. e.g. Mr||Ms will be split into two items.
        String[] contained = conditionValues.split(Pattern.quote("||"));

        boolean isContained = false;

        for (String containedValue : contained) {
            //Inspect each container, if the container has the contained value then we have a match
            isContained = Arrays.asList(containers).contains(containedValue.toLowerCase());
            if (isContained)
                break;
        }

        //If we still have false then the container does not contain the contained
        return isContained;
    }

    public static IConditionMeets IAmCondition(String fieldName, String fromInput, Boolean assertCondition)
    {
        //PRECONDITIONS
        //  No field name no condition
        if (StringUtils.isBlank(fieldName)) return null;
        // Trimmed before the prefix test, so spaces before "contains:" are allowed.
        fromInput = fromInput.trim();

        //  The contains criteria is identified by the contains: prefix. This
        //  will identify the type of condition and it should be stripped from the string
        //  which will result in the data from which the value will be obtained.
        if (!fromInput.startsWith("contains:")) { return null; }

        //POST-PROCESSING
        //Remove the contains: prefix from the fromInput
        fromInput = (fromInput.length() > 9) ? fromInput.substring(9) : "";

        // A bare "contains:" gives a blank value, which matches a blank field value.
        return new ContainsCondition(fieldName, fromInput, assertCondition);
    }

    /**
     * Determines whether this implemented condition is met or not.
     *
     * @param fieldData A map of string key values that represent the field name and field value pair.
     * @return True if the field name passed to the constructor exists in the supplied fieldData
     * argument AND if the value of that field matches the perquisite values passed to the condition
     * constructor during construction of this type.
     */
    @Override
    public boolean Meets(HashMap<String, String> fieldData) {
        //Has this object being called appropriately?
        if (fieldData == null) {return false;}

        //Determine if the retrieved value is appropriate?
        return  fieldData.containsKey(fieldName.toLowerCase()) &&
                DataValueMatch(value, fieldData.get(fieldName.toLowerCase())) == assertCondition;
    }
}
