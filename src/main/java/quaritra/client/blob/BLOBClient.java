/*
 * Contract for publishing a file with its tag, timestamp and attributes; callers connect with
 * properties first, then send, and close when done.
 */
package quaritra.client.blob;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public interface BLOBClient {

	public void connect(Properties properties) throws Exception;

	public void send(String tag_id, long timestamp, File file, Map<String, String> attribute) throws Exception;

	public void close();

	public boolean isConnected() throws Exception;

	public Object getClient();
}
