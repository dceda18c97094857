package quaveria.interfaces;

import quaveria.model.coursesight.Certificate;

import java.util.ArrayList;

/**
 * Functions for showing certificates
 */
public interface OnShowCSCertificates {

    /**
     * Show certificates
     * @param certificates the certificates to show
     */
    void ShowCertificates(ArrayList<Certificate> certificates);
}
