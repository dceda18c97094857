/*
 * Each public field of both ViewIds classes must name an R.id field with the same int value, so a
 * resource change that renumbers ids fails here; fragLayout is also resolved back to its resource
 * name.
 */
package quaveria.reader;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The code hard-codes resource numbers (ViewIds, the Kotlin screens): the generated R must give the same. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void everyHardCodedViewIdIsTheGeneratedOne() throws Exception {
        for (Field f : ViewIds.class.getFields()) {
            // A missing R.id field makes getField throw, failing the test for that name.
            assertEquals(f.getName(), f.getInt(null), R.id.class.getField(f.getName()).getInt(null));
        }
        for (Field f : app.viewids.ViewIds.class.getFields()) {
            assertEquals(f.getName(), f.getInt(null), R.id.class.getField(f.getName()).getInt(null));
        }
        assertEquals("fragLayout",
                RuntimeEnvironment.getApplication().getResources().getResourceEntryName(ViewIds.fragLayout));
    }
}
