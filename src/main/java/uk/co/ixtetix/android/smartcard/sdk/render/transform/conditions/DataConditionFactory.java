package uk.co.ixtetix.android.smartcard.sdk.render.transform.conditions;

/**
 * Makes the condition a field test describes: a date test ("d>:..."), a "contains:" test, else an
 * equals test.
 */
public class DataConditionFactory {

    public static IConditionMeets Create(String fieldName, String values, Boolean assertCondition) {
        IConditionMeets condition = DateCondition.IAmCondition(fieldName, values, assertCondition);
        if (condition == null) {
            condition = ContainsCondition.IAmCondition(fieldName, values, assertCondition);
        }
        if (condition == null) {
            condition = EqualsCondition.IAmCondition(fieldName, values, assertCondition);
        }
        return condition != null ? condition : new UnknownCondition();
    }
}
