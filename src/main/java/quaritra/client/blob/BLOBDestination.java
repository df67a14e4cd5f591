/*
 * Holds the Kafka topic name that KAFKABLOBClient publishes every BLOB record to.
 */
package quaritra.client.blob;

public class BLOBDestination {
	
	
	
	public static final String KAFKA = "blob";
	
}
