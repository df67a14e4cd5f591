/*
 * Hands out BLOBClient instances chosen by an integer type code, with the no-argument form asking
 * for the Kafka type.
 */
package quaritra.client.blob;

import quaritra.client.blob.kafka.KAFKABLOBClient;

public class BLOBEventClientFactory {

	public static final int KAFKA = 3;
	
	public static BLOBClient getClient() {
		return getClient(BLOBEventClientFactory.KAFKA);
	}

	public static BLOBClient getClient(final int type) {
		switch (type) {
		case BLOBEventClientFactory.KAFKA:
			return new KAFKABLOBClient();
		// Unknown type codes fall back to the Kafka client instead of failing.
		default:
			return new KAFKABLOBClient();
		}
	}


}
