/*
 * Lists the API registration states, each with a display label; ACTIVE's label is Registered, not
 * Active.
 */
package rpl.android.smartcard.api.obj;

public enum APIStatus { UNREGISTERED("Unregistered"),
ACTIVE("Registered"),
PENDING("Pending"),
CANCELLED("Cancelled"),
EXPIRED("Expired"),
RESTRICTED("Restricted");

private String description;
APIStatus(String Description)
{
    description = Description;
}

public final String getDescription()
{
    return description;
}
}
