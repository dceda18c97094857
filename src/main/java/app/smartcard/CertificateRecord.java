/*
 * Mutable record of one certificate's name, number, type, issue and expiry dates, plus a list of
 * Certificate objects. Fields are public and set directly, and formatExpiryDate turns the expiry
 * date into display text.
 */
package app.smartcard;

import quaveria.model.coursesight.Certificate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CertificateRecord {

    public String name;
    public String number;
    public String type;
    public Date issueDate;
    public Date expiryDate;
    public ArrayList<Certificate> certificates = new ArrayList<Certificate>();

    public CertificateRecord() {

    }

    public String formatExpiryDate() {
        String result = "";
        if (this.expiryDate != null) {
            try {
                // Formats as two-digit day, three-letter English month and four-digit year; if the
                // date is null or formatting throws, the empty string is returned.
                result = new SimpleDateFormat("dd MMM yyyy", new Locale("en")).format(expiryDate);
            } catch (Exception e) {
            }
        }
        return result;
    }
}
