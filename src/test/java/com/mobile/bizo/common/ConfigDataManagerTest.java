/*
 * Tests NetHelper.download and ConfigDataManager against a loopback HTTP server. The server
 * returns whatever bytes the test put in served under a path, and 404 otherwise. The manager
 * downloads every list URL and fetches each row's gfx file into the configured folder, dropping
 * rows whose file fails. It stores the merged rows in its shared preferences and leaves them
 * untouched when any list fails.
 */
package com.mobile.bizo.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigDataManagerTest {

	private static final byte[] PICTURE = "picture bytes".getBytes(StandardCharsets.UTF_8);

	/**
	 * Maps a request path to its response body; paths absent from the map answer 404.
	 */
	private final Map<String, byte[]> served = new HashMap<String, byte[]>();
	private HttpServer server;
	private String base;
	private Context context;

	@Before
	public void startServer() throws IOException {
		context = RuntimeEnvironment.getApplication();
		// Port 0 lets the system pick a free port, and base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = served.get(exchange.getRequestURI().getPath());
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			if (body != null) {
				OutputStream output = exchange.getResponseBody();
				output.write(body);
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void downloadsFileFromServer() throws IOException {
		served.put("/a.png", PICTURE);
		File dest = new File(context.getCacheDir(), "a.png");
		assertEquals(dest, NetHelper.download(context, Uri.parse(base + "/a.png"), dest));
		assertArrayEquals(PICTURE, Files.readAllBytes(dest.toPath()));
		try {
			// The earlier successful download left dest in place, so this checks that a failed
			// download deletes it.
			NetHelper.download(context, Uri.parse(base + "/missing.png"), dest);
			fail();
		} catch (IOException expected) {
			assertFalse(dest.exists());
		}
	}

	@Test
	public void keepsParsedRowsWithTheirFilesAndKeepsThemOnFailure() throws IOException {
		String rose = base + "/gfx/rose.png";
		served.put("/gfx/rose.png", PICTURE);
		// The checksum is computed from the served bytes, so the rose file matches it. The broken
		// row points at a path the server never serves.
		served.put("/list1", ("{\"entries\": [{\"name\": \"rose\", \"category\": \"flowers\", \"weight\": 3, \"gfx\": \"" + rose
				+ "\", \"gfx_checksum\": \"" + HashHelper.calculateMD5(new String(PICTURE, StandardCharsets.UTF_8)) + "\"},"
				+ "{\"name\": \"broken\", \"gfx\": \"" + base + "/gfx/gone.png\"}]}").getBytes(StandardCharsets.UTF_8));
		// A second list carrying the flag read back by isDisableNotification, plus one more row.
		served.put("/list2", "{\"disableNotification\": true, \"entries\": [{\"tagkey\": \"t1\", \"texten\": \"Roses\"}]}".getBytes(StandardCharsets.UTF_8));

		ConfigDataManager manager = new ConfigDataManager(context, new String[]{base + "/list1", base + "/list2"}, "test_config");
		File dir = new File(context.getFilesDir(), "extra");
		ConfigDataManager.AdditionalDataDownloadConfiguration gfx = new ConfigDataManager.AdditionalDataDownloadConfiguration("gfx", dir);
		manager.addAdditionalDownloadConfiguration(gfx);
		final List<Integer> seen = new ArrayList<Integer>();
		// The listener is called once, with the rows of both lists merged and the broken row
		// already gone.
		List<Map<String, String>> result = manager.download(new ConfigDataManager.ConfigDataListener() {
			@Override
			public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager m, List<Map<String, String>> entries) {
				seen.add(entries.size());
				return entries;
			}
		});

		// the row whose file is gone is dropped; the others keep their values as strings
		assertEquals(2, result.size());
		assertEquals("[2]", seen.toString());
		List<Map<String, String>> kept = manager.fromSharedPreferences();
		assertEquals(result, kept);
		Map<String, String> row = kept.get(0);
		// Numbers in the JSON come back as strings.
		assertEquals("3", row.get("weight"));
		File file = new File(row.get("gfx_filepath"));
		// The manager adds a gfx_filepath column naming where the file for the row's gfx URL was
		// saved.
		assertEquals(gfx.getDownloadDestinationFile(rose), file);
		assertArrayEquals(PICTURE, Files.readAllBytes(file.toPath()));
		assertEquals("Roses", kept.get(1).get("texten"));
		assertTrue(manager.isDisableNotification());
		assertTrue(manager.getLastDownloadTime() > 0);
		assertFalse(manager.isDownloadInProgress());

		served.remove("/list2");
		// With one list now answering 404, the whole download returns null and the stored rows
		// stay as they were.
		assertNull(manager.download(null));
		assertEquals(kept, manager.fromSharedPreferences());
	}
}
