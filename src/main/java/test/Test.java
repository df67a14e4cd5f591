/*
 * Exercises the client end to end: it gets the default Kafka client, connects with a host and
 * api_key, then sends the same file under one tag once a second, sixty times.
 */
package test;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import quaritra.client.blob.BLOBClient;
import quaritra.client.blob.BLOBEventClientFactory;

public class Test {
	
	
	public static void main(String[] args) {

		try {
			BLOBClient client = BLOBEventClientFactory.getClient();
			Properties properties = new Properties();
			// The broker host can be overridden with a -Dhost system property.
			properties.put("host", System.getProperty("host", "192.168.0.88"));
			properties.put("api_key",   "YOUR_API_KEY");
			client.connect(properties);
			
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("host", "192.168.0.200");
			
			try {
				for(int i = 0; i < 60; i++) {
					
					Thread.sleep(1000);
					// The file is re-created each pass, so a changed file on disk is picked up by
					// the next send.
					File file = new File("c:/image.png");
					// Printed before the send, so a failing send still shows its index.
					System.out.println("Sended BLOB." + i);
					client.send("TAG_BLOB_0001", System.currentTimeMillis(),  file, attributes);
				}
			} finally {
				// Closes the producer, also when a send throws.
				client.close();
			}

		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		
		
		
		
	}
	
	

}
