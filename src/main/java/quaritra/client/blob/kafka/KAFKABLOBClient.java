/*
 * Publishes files to Kafka as single records whose key is a JSON metadata string and whose value
 * is the raw file bytes. connect builds a KafkaProducer from the host and api_key properties and
 * keeps those properties. send reconnects with them when no producer exists, then blocks until the
 * broker answers, so delivery failures surface as exceptions to the caller. close releases the
 * producer, and isConnected only reports whether one was ever created.
 */
package quaritra.client.blob.kafka;

import java.io.File;
import java.net.URLConnection;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;

import quaritra.client.blob.BLOBClient;
import quaritra.client.blob.BLOBDestination;
import quaritra.json.JSONObject;

/**
 * Kafka-based BLOB client
 */
public class KAFKABLOBClient implements BLOBClient {

	private final Log log = LogFactory.getLog(KAFKABLOBClient.class);

	public static final int DEFAULT_PORT = 9092;

	/**
	 * Stays null until connect succeeds; isConnected and send's reconnect decision rely only on
	 * this being non-null.
	 */
	private Producer<String, byte[]> producer = null;

	/**
	 * Kept so send can call connect again without the caller passing the settings a second time.
	 */
	private Properties properties = null;

	private String api_key = "";

	public KAFKABLOBClient() {
	};

	@Override
	public void connect(Properties properties) throws Exception {
		try {
			this.properties = properties;
			String host = properties.getProperty("host");

			api_key = properties.getProperty("api_key");
			if (StringUtils.isEmpty(api_key)) {
				throw new Exception("[api_key] is required for authentication.");
			}
			
			Properties k_props = new Properties();
			// The port is always 9092; a missing host property gives the address "null:9092"
			// through string concatenation.
			k_props.put("bootstrap.servers", host + ":" + DEFAULT_PORT);
			k_props.put("acks", "1");
			k_props.put("batch.size", 5 * 1024 * 1024); // Default: 16 * 1024; 5MB
			k_props.put("retries", Integer.MAX_VALUE);
			k_props.put("linger.ms", 10);
			// buffer.memory controls the total amount of memory available to the
			// producer for buffering. - Default : 33554432 : 32MB
			k_props.put("buffer.memory", 32 * 10 * 1024 * 1024);
			k_props.put("max.request.size", 10485760); // Default: 1048576 : 1MB -> 10 MB
			k_props.put("send.buffer.bytes", 1310720); // default: 131072 : 128KB -> 1.25MB
			k_props.put("max.in.flight.requests.per.connection", 10485760);
			k_props.put("compression.type", "zstd");
			// The key carries the metadata JSON as text, while the value serializer passes the
			// file bytes through unchanged.
			k_props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
			k_props.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");

			producer = new KafkaProducer<String, byte[]>(k_props);

			log.info("KAFKA connected : broker=[" + host + ":" + DEFAULT_PORT + "]");

		} catch (Exception ex) {
			// keep the api key out of the log
			Properties masked = (Properties) properties.clone();
			masked.remove("api_key");
			log.error("KAFKA connection failed : properties = " + masked.toString() + " : " + ex.getMessage(), ex);
			throw ex;
		}
	};

	@Override
	public void send(String tag_id, long timestamp, File file, Map<String, String> attribute) throws Exception {
		
		
		try {

			// Creates the producer on first use when connect was never called or did not succeed.
			if (!isConnected()) {
				connect(this.properties);
			}
			if (StringUtils.isEmpty(api_key)) {
				throw new Exception("[api_key] is required for authentication.");
			}
			
			String destination = BLOBDestination.KAFKA;
			
			String file_path = file.getPath();

			long file_size = file.length();

			// The whole file is held in memory; a file whose record exceeds max.request.size (10
			// MB) is rejected, and the get() below throws.
			byte[] blob = FileUtils.readFileToByteArray(file);
			
			// Returns null for an unrecognised extension, so _mime_type may be null.
			String mime_type = URLConnection.guessContentTypeFromName(file_path);
			
			JSONObject  meta  =  new JSONObject();		
			
			meta.put("_event_type", "BLOB");
		    meta.put("tag_id", tag_id);
		    meta.put("timestamp", timestamp);
		    // Attributes are embedded as a JSON string inside the metadata, not as a nested
		    // object.
		    meta.put("attribute", JSONObject.fromObject(attribute).toString());
		    meta.put("_file_path", file_path);
		    meta.put("_file_size", file_size);
		    meta.put("_mime_type", mime_type); 
			
			log.debug("BLOB content log : json=[" + meta.toString() + "]");
		    // added after logging so the api key does not appear in the log
		    meta.put("_api_key", api_key); 
			// No partition is given, so Kafka's default partitioner picks one from the key; the
			// key includes the timestamp, so records for one tag are not tied to a single
			// partition.
			ProducerRecord<String, byte[]> record = new ProducerRecord<String, byte[]>(destination, meta.toString(), blob);
			// Waits for the broker's answer, so a record that is not delivered throws below.
			producer.send(record).get();
			log.debug("Publishing BLOB Message : destination=[" + destination + "] ");
			

		} catch (Exception ex) {
			log.error("BLOB publishing error : " + ex.getMessage(), ex);
			throw ex;
		}
	};

	@Override
	public void close() {
		try {
			if (producer != null) {
				producer.close();
			}
		} catch (Exception ex) {
			log.error("KAFKA disconnect error : ", ex);
		}
	};

	@Override
	public boolean isConnected() throws Exception {
		if (this.producer != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public Object getClient() {
		return this.producer;
	}

	/**
	 * Returns the lower-cased text after the last dot of the last path segment, e.g.
	 * "img/Photo.PNG" gives "png".
	 */
	public static String getExtension(final String fileName) {
		char ch;
		int len;
		if (fileName == null || (len = fileName.length()) == 0 || (ch = fileName.charAt(len - 1)) == '/' || ch == '\\' || // in the case of a directory
				ch == '.') // in the case of . or ..
		{
			return "";
		}
		// For "a.dir/file", the dot index 1 is before the separator index 5, so the dot belongs to
		// a directory and "" is returned.
		int dotInd = fileName.lastIndexOf('.'), sepInd = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		if (dotInd <= sepInd) {
			return "";
		} else {
			return fileName.substring(dotInd + 1).toLowerCase();
		}
	}
}
