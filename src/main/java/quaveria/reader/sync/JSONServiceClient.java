package quaveria.reader.sync;

/**
 * This class declares no members.
 */
public class JSONServiceClient {
}
