/*
 * Bundles a listing's name, date, folder and active flag with its downloadable files. The
 * constructor turns each CSCSQualificationFile into a DownloadFile, ordered by file name ignoring
 * case; a null list leaves files empty.
 */
package app.smartcard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import uk.co.ixtetix.android.smartcard.sdk.metadata.cscs.CSCSQualificationFile;

public class FileListing {

    public String name;
    public Date date;
    public List<DownloadFile> files;
    public String folder;
    public boolean active;

    public FileListing(String name, java.util.Date date, List<CSCSQualificationFile> pfiles, String pfolder, boolean active ) {
        this.name = name;
        this.date = date;
        this.folder = pfolder;
        this.active = active;

        files = new ArrayList<DownloadFile>();
        if (pfiles == null) {
            return;
        }
        // Sorts the caller's list in place, so the caller sees the new order too; the sort is
        // stable, so names equal apart from case keep their input order.
        Collections.sort(pfiles,FileNameComparator.INSTANCE);
        for(CSCSQualificationFile file: pfiles){
           files.add(new DownloadFile(file.FileId, file.FileName));
        }
    }
}
