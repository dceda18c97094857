package quaveria.enums;

/**
 * What the next card tap in TapNGoActivity does: a plain read, the full sync that a read asked
 * for, or a read without the server.
 */
public enum enumNFCReadMode {
    tap,
    fullSync,
    offline
}
