package standin.content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the extra tattoos' content server (not to be had): serves a folder's files over
 * HTTP on 127.0.0.1, a missing file as 404. In a served .json config list, "${server}" becomes
 * this server's address and "${md5:PATH}" the MD5 of the folder's file PATH, so the rows name the
 * pictures this server serves, with their checksums.
 * Run: java -cp target/classes standin.content.ContentServer FOLDER [PORT]
 */
public class ContentServer {

	private static final Pattern MD5_PLACEHOLDER = Pattern.compile("\\$\\{md5:([^}]+)\\}");

	protected final File folder;
	protected final HttpServer server;

	public ContentServer(File folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	protected void handle(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath());
		byte[] body = null;
		if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
			if (file.getName().endsWith(".json")) {
				body = fillIn(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
		if (body != null) {
			OutputStream output = exchange.getResponseBody();
			output.write(body);
		}
		exchange.close();
	}

	protected String fillIn(String list) throws IOException {
		Matcher matcher = MD5_PLACEHOLDER.matcher(list.replace("${server}", getUrl()));
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(result, md5(Files.readAllBytes(new File(folder, matcher.group(1)).toPath())));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	protected static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		ContentServer server = new ContentServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
		server.start();
		System.out.println("Content server on " + server.getUrl() + ", serving " + new File(args[0]).getAbsolutePath());
	}
}
