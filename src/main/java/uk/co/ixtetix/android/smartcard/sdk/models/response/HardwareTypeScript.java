package uk.co.ixtetix.android.smartcard.sdk.models.response;

import java.util.List;

/**
 * A named NFC script ("Offline Read", "Validate") and its operations, run in order: jcop.select
 * (metadata.aid, hex), jcop.init_update / jcop.ext_auth (metadata.keySetVersion),
 * jcop.read_combine_data (metadata.apduCommands, hex, into data_block_index) and jcop.send_apdu
 * (metadata.apduCommands, hex).
 */
public class HardwareTypeScript {
    public String type;
    public ScriptData data;

    public static class ScriptData {
        public List<ScriptOperation> operations;
    }

    public static class ScriptOperation {
        public String name;
        public OperationMetadata metadata;
        public int data_block_index;
        public boolean yields_data;
        public boolean optional;
    }

    public static class OperationMetadata {
        public String aid;
        public int keySetVersion;
        public List<String> apduCommands;
    }
}
