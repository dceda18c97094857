/*
 * Enumerates three node states: pending, online and offline.
 */
package quaveria.model;

public enum NodeStatus {
    Pending,
    Online,
    Offline,
}
