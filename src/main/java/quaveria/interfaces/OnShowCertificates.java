package quaveria.interfaces;

import quaveria.model.Certificate;

import java.util.ArrayList;

/**
 * Provides functions for showing certificates on card data
 */
public interface OnShowCertificates {

    /**
     * Show certificates
     * @param certificates the certificates to show
     */
    void ShowCertificates(ArrayList<Certificate> certificates);
}
