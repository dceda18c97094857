/*
 * Orders CertificateRecord rows by issueDate with the newest first, and breaks ties by name in
 * ascending order; CourseSightFragment sorts its list with it.
 */
package quaveria.reader;

import java.util.Comparator;

import app.smartcard.CertificateRecord;

class QualificationDateComparator implements Comparator {

	QualificationDateComparator(CourseSightFragment fragment) {
	}
	
	public int compare(Object first, Object second) {
		CertificateRecord c3 = (CertificateRecord)first;
		CertificateRecord c4 = (CertificateRecord)second;
		if (c3.issueDate.equals(c4.issueDate))
    		return c3.name.compareTo(c4.name);
    	// The arguments are swapped here to give descending dates.
    	return c4.issueDate.compareTo(c3.issueDate);
	}
	
	
	
}
