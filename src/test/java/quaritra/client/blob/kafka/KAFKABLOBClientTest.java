/*
 * Exercises the Kafka-backed BLOB client end to end: files are sent through a client obtained from
 * BLOBEventClientFactory, then read back with a plain KafkaConsumer and checked field by field.
 * Each record's key is expected to be JSON metadata about the file and its value the raw file
 * bytes. The remaining tests cover an empty api_key being rejected, sends that must fail, and the
 * path rules of getExtension.
 */
package quaritra.client.blob.kafka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import quaritra.client.blob.BLOBClient;
import quaritra.client.blob.BLOBDestination;
import quaritra.client.blob.BLOBEventClientFactory;

/**
 * Runs against the Kafka broker on localhost:9092 that kafka/run starts.
 */
public class KAFKABLOBClientTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Builds connect properties holding only host and api_key; one test passes an empty string
	 * here to trigger the required-key error.
	 */
	private static Properties properties(String api_key) {
		Properties properties = new Properties();
		properties.put("host", "localhost");
		properties.put("api_key", api_key);
		return properties;
	}

	/**
	 * Creates the file in the per-test temporary folder, so it is removed after the test; newFile
	 * throws if the name already exists there.
	 */
	private File file(String name, byte[] content) throws IOException {
		File file = folder.newFile(name);
		Files.write(file.toPath(), content);
		return file;
	}

	@Test
	public void sendPutsMetadataInTheKeyAndTheFileInTheValue() throws Exception {
		File png = file("picture.png", new byte[] { (byte) 0x89, 'P', 'N', 'G', 0 });
		File other = file("data.unknownext", "other bytes".getBytes());
		Map<String, String> attribute = new HashMap<String, String>();
		attribute.put("host", "192.168.0.200");
		// The note holds a quote, a backslash and a newline, so the attribute map survives the
		// round trip only if the sender escapes JSON text.
		attribute.put("note", "a \"quoted\" \\ value\n");
		// nanoTime gives a tag unlikely to match records left by earlier runs, which matters
		// because read scans the topic from its earliest offset.
		String tag_id = "TAG_" + System.nanoTime();

		BLOBClient client = BLOBEventClientFactory.getClient();
		client.connect(properties("KEY"));
		client.send(tag_id, 1000L, png, attribute);
		client.send(tag_id, 2000L, other, attribute);
		client.close();

		List<ConsumerRecord<String, byte[]>> records = read(tag_id, 2);
		assertRecord(records.get(0), tag_id, 1000L, png, "image/png", attribute);
		// The test expects an unrecognised extension to yield a JSON null _mime_type, which
		// compares equal to JSONObject.NULL rather than Java null.
		assertRecord(records.get(1), tag_id, 2000L, other, null, attribute);
	}

	private static void assertRecord(ConsumerRecord<String, byte[]> record, String tag_id, long timestamp, File file,
			String mime_type, Map<String, String> attribute) throws IOException {
		JSONObject key = new JSONObject(record.key());
		assertEquals("BLOB", key.getString("_event_type"));
		assertEquals(tag_id, key.getString("tag_id"));
		assertEquals(timestamp, key.getLong("timestamp"));
		// attribute is a JSON string nested inside the key, so it is parsed a second time before
		// being compared with the sent map.
		assertEquals(attribute, new JSONObject(key.getString("attribute")).toMap());
		assertEquals(file.getPath(), key.getString("_file_path"));
		assertEquals(file.length(), key.getLong("_file_size"));
		assertEquals(mime_type == null ? JSONObject.NULL : mime_type, key.get("_mime_type"));
		assertEquals("KEY", key.getString("_api_key"));
		assertArrayEquals(Files.readAllBytes(file.toPath()), record.value());
	}

	private static List<ConsumerRecord<String, byte[]>> read(String tag_id, int count) {
		Properties k_props = new Properties();
		k_props.put("bootstrap.servers", "localhost:" + KAFKABLOBClient.DEFAULT_PORT);
		// With no committed offsets, earliest makes the consumer start at the beginning of the
		// partition, so records sent before it attached are still seen.
		k_props.put("auto.offset.reset", "earliest");
		k_props.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
		k_props.put("value.deserializer", "org.apache.kafka.common.serialization.ByteArrayDeserializer");
		List<ConsumerRecord<String, byte[]>> records = new ArrayList<ConsumerRecord<String, byte[]>>();
		try (KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<String, byte[]>(k_props)) {
			// assign reads partition 0 directly without a consumer group, and records on other
			// partitions are not read.
			consumer.assign(Collections.singletonList(new TopicPartition(BLOBDestination.KAFKA, 0)));
			long deadline = System.currentTimeMillis() + 30000;
			// Polls in one-second steps for up to 30 seconds, keeping only records with this tag;
			// order within the partition is kept, so index 0 is the first send.
			while (records.size() < count && System.currentTimeMillis() < deadline) {
				for (ConsumerRecord<String, byte[]> record : consumer.poll(Duration.ofSeconds(1))) {
					if (tag_id.equals(new JSONObject(record.key()).getString("tag_id"))) {
						records.add(record);
					}
				}
			}
		}
		// Fails the test if the deadline passed before enough matching records arrived.
		assertEquals(count, records.size());
		return records;
	}

	@Test
	public void connectWithoutApiKeyFailsAndStaysDisconnected() throws Exception {
		BLOBClient client = BLOBEventClientFactory.getClient();
		// The message must match exactly, and the client must still report itself as not connected
		// afterwards.
		Exception ex = assertThrows(Exception.class, () -> client.connect(properties("")));
		assertEquals("[api_key] is required for authentication.", ex.getMessage());
		assertFalse(client.isConnected());
	}

	@Test
	public void sendThatDeliversNothingThrows() throws Exception {
		BLOBClient client = BLOBEventClientFactory.getClient();
		client.connect(properties("KEY"));
		assertTrue(client.isConnected());
		// A file that does not exist must raise IOException.
		assertThrows(IOException.class, () -> client.send("TAG", 0L, new File(folder.getRoot(), "missing.png"), new HashMap<String, String>()));
		// over max.request.size, 10 MB
		File big = file("big.png", new byte[11 * 1024 * 1024]);
		// Any Exception passes here; its type is not checked.
		assertThrows(Exception.class, () -> client.send("TAG", 0L, big, new HashMap<String, String>()));
		client.close();
	}

	@Test
	public void getExtensionFollowsItsRules() {
		// The extension is lower-cased; a dot before the last slash or backslash, a trailing
		// separator, ".." and the empty path all give an empty string.
		assertEquals("png", KAFKABLOBClient.getExtension("a/b.PNG"));
		assertEquals("", KAFKABLOBClient.getExtension("a.b/c"));
		assertEquals("", KAFKABLOBClient.getExtension("a.b\\c"));
		assertEquals("", KAFKABLOBClient.getExtension("a/"));
		assertEquals("", KAFKABLOBClient.getExtension("a\\"));
		assertEquals("", KAFKABLOBClient.getExtension(".."));
		assertEquals("", KAFKABLOBClient.getExtension(""));
	}
}
