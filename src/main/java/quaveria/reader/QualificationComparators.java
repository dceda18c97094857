/*
 * Raw Comparator whose behaviour is chosen by comparatorType; the four shared instances cover
 * types 0 to 3. Types 0 and 2 compare CSCSQualification titles and type 1 compares strings, all
 * ignoring case and sorting nulls last. Any other type orders SchemeInfo2 objects by id. Elements
 * must match the chosen type, or the casts throw ClassCastException.
 */
package quaveria.reader;

import java.util.Comparator;

import app.smartcard.SchemeInfo2;
import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSQualification;

/**
 * Qualification comparator
 */
public final class QualificationComparators implements Comparator
{
	public static final quaveria.reader.QualificationComparators ALL_QUALIFICATIONS = new QualificationComparators(0);
	public static final quaveria.reader.QualificationComparators CATEGORIES = new QualificationComparators(1);
	public static final quaveria.reader.QualificationComparators WITHIN_CATEGORY = new QualificationComparators(2);
	/**
	 * dateOrder uses type 3, which falls to the default id comparison.
	 */
	public static final quaveria.reader.QualificationComparators dateOrder = new QualificationComparators(3);
	public final int comparatorType;

	public QualificationComparators(int type){
		comparatorType = type;
	}

	@Override
	public final int compare(Object first, Object second) {
		// The default of 1 sorts a null first value after a non-null second one; the other null
		// cases are set below.
		int returnVal = 1;
		 switch(comparatorType){
		 	case 0:
		 	{
		 		CSCSQualification q1 = (CSCSQualification)first;
		 		CSCSQualification q2 = (CSCSQualification)second;

		 		if(q1.Title != null && q2.Title != null)
		 			return q1.Title.compareToIgnoreCase(q2.Title);
		 		// A null second value gives -1 against a non-null first and 0 against a null one.
		 		// For example, titles "beta", null and "Alpha" sort as "Alpha", "beta", null.
		 		if(q2.Title == null){
		 			returnVal = q1.Title == null ? 0 : -1;
		 		}
		 		return returnVal;
		 	}

		 	case 1:
		 	{
		 		String s1 = (String)first;
		 		String s2 = (String)second;

		 		if(s1 != null && s2 != null) {
		 			returnVal = s1.compareToIgnoreCase(s2);
		 		} else if(s2 == null) {
		 			returnVal = s1 == null ? 0 : -1;
		 		}
		 		return returnVal;
		 	}

		 	case 2:
			{
				CSCSQualification q3 = (CSCSQualification)first;
				CSCSQualification q4 = (CSCSQualification)second;

				if(q3.Title != null && q4.Title != null)
					return q3.Title.compareToIgnoreCase(q4.Title);
				if(q4.Title == null) {
					returnVal = q3.Title == null ? 0 : -1;
				}
				return returnVal;
			}

			default:
			{
				// Orders by the id field, with no null handling.
				SchemeInfo2 s1 = (SchemeInfo2)first;
				SchemeInfo2 s2 = (SchemeInfo2)second;
				return s1.id.compareTo(s2.id);
			}

		 }
	}
}
