package uk.co.ixtetix.android.smartcard.sdk.scytale;

import java.math.BigInteger;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * What a key pair in the Store is made with: its alias, algorithm and size. The builder also takes
 * a password and a self-signed certificate's subject, serial number, validity and algorithms, which
 * the Store doesn't use.
 */
public class KeyProps {
    private String alias;
    private int keySize;
    private String keyType;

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
            return this;
        }

        public Builder setSubject(X500Principal subject) {
            return this;
        }

        public Builder setStartDate(Date startDate) {
            return this;
        }

        public Builder setEndDate(Date endDate) {
            return this;
        }

        public Builder setBlockModes(String blockModes) {
            return this;
        }

        public Builder setEncryptionPaddings(String encryptionPaddings) {
            return this;
        }

        public Builder setSignatureAlgorithm(String signatureAlgorithm) {
            return this;
        }

        public KeyProps build() {
            return props;
        }
    }
}
