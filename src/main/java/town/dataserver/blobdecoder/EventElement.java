package town.dataserver.blobdecoder;

/**
 * The event whose blob a field decoder reads. The caller hands it in; no decoder here reads a
 * member of it.
 */
public class EventElement {
}
