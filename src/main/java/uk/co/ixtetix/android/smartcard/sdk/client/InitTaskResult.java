package uk.co.ixtetix.android.smartcard.sdk.client;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumVersionStatus;

/**
 * Init outcome: the clock drift against the server, the server's app versions and, when init
 * went ahead despite a problem, that problem.
 */
public class InitTaskResult {
    public Long timeDriftMS;
    public Long timeDriftThresholdSeconds;
    public String desiredAppVersion;
    public String requiredAppVersion;
    public enumVersionStatus versionStatus;
    public Exception initException;

    public InitTaskResult() {
    }

    public InitTaskResult(Long timeDriftMS, Long timeDriftThresholdSeconds, String desiredAppVersion, String requiredAppVersion, enumVersionStatus versionStatus, Exception initException) {
        this.timeDriftMS = timeDriftMS;
        this.timeDriftThresholdSeconds = timeDriftThresholdSeconds;
        this.desiredAppVersion = desiredAppVersion;
        this.requiredAppVersion = requiredAppVersion;
        this.versionStatus = versionStatus;
        this.initException = initException;
    }
}
