package lanrira.android;

/**
 * Base class of the gateway's resource entries (BookmarkRes, TcpResource).
 */
public class WebResource {

}
