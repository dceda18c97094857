package uk.co.ixtetix.android.smartcard.sdk.scytale;

import java.math.BigInteger;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * What a key pair in the Store is made with: its alias and password, algorithm and size, and its
 * self-signed certificate's subject, serial number and validity.
 */
public class KeyProps {
    private String alias;
    private char[] password;
    private int keySize;
    private String keyType;
    private BigInteger serialNumber;
    private X500Principal subject;
    private Date startDate;
    private Date endDate;
    private String blockModes;
    private String encryptionPaddings;
    private String signatureAlgorithm;

    public String getAlias() {
        return alias;
    }

    public int getKeySize() {
        return keySize;
    }

    public String getKeyType() {
        return keyType;
    }

    public static class Builder {
        private final KeyProps props = new KeyProps();

        public Builder setAlias(String alias) {
            props.alias = alias;
            return this;
        }

        public Builder setPassword(char[] password) {
            props.password = password;
            return this;
        }

        public Builder setKeySize(int keySize) {
            props.keySize = keySize;
            return this;
        }

        public Builder setKeyType(String keyType) {
            props.keyType = keyType;
            return this;
        }

        public Builder setSerialNumber(BigInteger serialNumber) {
            props.serialNumber = serialNumber;
            return this;
        }

        public Builder setSubject(X500Principal subject) {
            props.subject = subject;
            return this;
        }

        public Builder setStartDate(Date startDate) {
            props.startDate = startDate;
            return this;
        }

        public Builder setEndDate(Date endDate) {
            props.endDate = endDate;
            return this;
        }

        public Builder setBlockModes(String blockModes) {
            props.blockModes = blockModes;
            return this;
        }

        public Builder setEncryptionPaddings(String encryptionPaddings) {
            props.encryptionPaddings = encryptionPaddings;
            return this;
        }

        public Builder setSignatureAlgorithm(String signatureAlgorithm) {
            props.signatureAlgorithm = signatureAlgorithm;
            return this;
        }

        public KeyProps build() {
            return props;
        }
    }
}
