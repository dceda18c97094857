/*
 * A member's cscsNumber, full name and scheme, as plain strings.
 */
package rpl.android.smartcard.api.obj;

public class QRCodeMemberInfo
{
    public String cscsNumber;
    public String fullName;
    public String scheme;
}
