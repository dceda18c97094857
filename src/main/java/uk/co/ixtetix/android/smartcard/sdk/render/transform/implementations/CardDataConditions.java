/*
 * Evaluates a render item's data-condition string against the card's field display values. Meets
 * rejects blank-free but short or unparseable input, and otherwise requires every parsed condition
 * to hold. ParseConditions splits the string on }AND{, RemoveCurlyBraces trims each piece's outer
 * braces, StripTestParts separates the field name, the values and whether the test is = or !=, and
 * DataConditionFactory builds the condition object. Any parse failure is thrown as an exception,
 * which Meets turns into false.
 */
package uk.co.ixtetix.android.smartcard.sdk.render.transform.implementations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions.DataConditionFactory;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions.IConditionMeets;
import uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions.UnknownCondition;

public class CardDataConditions
{
    /**
     * These markers sit between the bracketed field name and the values. The ForSplit forms escape
     * '[' because String.split takes a regex, while contains takes the plain forms.
     */
    private static String _assertion = "]=[";
    private static String _assertionForSplit = "]=\\[";
    private static String _negation = "]!=[";
    private static String _negationForSplit = "]!=\\[";

    /**
     * Returns true for a blank string, so an item with no conditions always draws. Otherwise it
     * returns false for anything under 8 characters, a null map, a parse failure or any unmet
     * condition, because all conditions are ANDed.
     */
    public static boolean Meets(String conditions, HashMap<String, String> cardFieldDisplayValues)
    {
        int dataConditionsLength;

        if (StringUtils.isBlank(conditions))
        {
            return true;
        }

        dataConditionsLength = conditions.length();
        if (dataConditionsLength < 8)
        {
            return false;
        }

        if (cardFieldDisplayValues == null)
        {
            return false;
        }

        List<IConditionMeets> conditionList;

        // Parse errors, including an unknown condition type, are mapped to false, so a malformed
        // condition hides the item rather than failing the render.
        try
        {
            conditionList = ParseConditions(conditions);
        }
        catch (Exception e)
        {
            return false;
        }

        for (IConditionMeets condition : conditionList)
        {
            if (!condition.Meets(cardFieldDisplayValues))
            {
                return false;
            }
        }
        return true;
    }

    private static List<IConditionMeets> ParseConditions(String conditions) throws Exception
    {
        String[] conditionList;
        ArrayList<IConditionMeets> newConditionList;
        TestParts testParts;
        IConditionMeets newCondition;

        newConditionList = new ArrayList<>();
        // For example, "{[scheme]=[gold]}AND{[expired]!=[1]}" splits into "{[scheme]=[gold]" and
        // "[expired]!=[1]}", leaving only the outer braces for RemoveCurlyBraces to trim.
        conditionList = conditions.split("\\}AND\\{");

        for (String condition : conditionList)
        {
            condition = RemoveCurlyBraces(condition);

            testParts = StripTestParts(condition);
            if (testParts == null)
            {
                throw new Exception("Unable to generate TestParts");
            }

            newCondition = DataConditionFactory.Create(testParts.fldName, testParts.values, testParts.assertCondition);
            if (newCondition instanceof UnknownCondition)
            {
                throw new Exception("Unknown condition found");
            }

            newConditionList.add(newCondition);
        }

        return newConditionList;
    }

    private static String RemoveCurlyBraces(String condition)
    {
        String newCondition;

        newCondition = condition.trim();

        if (newCondition.startsWith("{") && newCondition.endsWith("}"))
        {
            return newCondition.substring(1, newCondition.length() - 1);
        }

        if (newCondition.startsWith("{"))
        {
            return newCondition.substring(1);
        }

        if (newCondition.endsWith("}"))
        {
            return newCondition.substring(0, newCondition.length() - 1);
        }

        return newCondition;
    }

    private static TestParts StripTestParts(String condition)
    {
        Boolean assertCondition;
        int conditionLength;
        String[] parts;
        TestParts testPart;

        testPart = null;

        conditionLength = condition.length();
        if (conditionLength < 6)
        {
            return testPart;
        }

        // The equality marker is tested first. "]!=[" cannot match it, because '!' sits between
        // ']' and '='.
        if (condition.contains(_assertion))
        {
            assertCondition = true;
        }
        else if (condition.contains(_negation))
        {
            assertCondition = false;
        }
        else
        {
            return testPart;
        }

        // Tracing "[scheme]=[gold]": the split gives "[scheme" and "gold]". The leading '[' and
        // trailing ']' are checked and then stripped, giving field "scheme" and values "gold".
        parts = condition.split(assertCondition ? _assertionForSplit : _negationForSplit);
        if (parts.length < 2)
        {
            return testPart;
        }

        if ((StringUtils.isBlank(parts[0])) || (!parts[0].startsWith("[")))
        {
            return testPart;
        }

        if ((StringUtils.isBlank(parts[1])) || (!parts[1].endsWith("]")))
        {
            return testPart;
        }

        testPart = new TestParts();
        testPart.fldName = parts[0].substring(1);
        testPart.values = parts[1].substring(0, parts[1].length() - 1);
        testPart.assertCondition = assertCondition;

        return testPart;
    }

    /**
     * Holds one parsed test: the field name, the raw values text, and true for = or false for !=.
     */
    public static class TestParts
    {
        public String fldName;
        public String values;
        public Boolean assertCondition;
    }
}
