package uk.co.ixtetix.android.smartcard.sdk;

import uk.co.ixtetix.android.smartcard.sdk.models.response.HardwareTypeScript;

/**
 * A read script with the key sets it may authenticate with.
 */
class ScriptsAndKeys {
    final PhysicalKeys physicalKeys;
    final HardwareTypeScript readScript;

    ScriptsAndKeys(PhysicalKeys physicalKeys, HardwareTypeScript readScript) {
        this.physicalKeys = physicalKeys;
        this.readScript = readScript;
    }
}
