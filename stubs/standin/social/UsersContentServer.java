/*
 * Requests reach handle, which decodes the query string, reads the body and, while holding the
 * server's lock, asks answer for a reply picked by the last segment of the path. The same lock
 * guards the public methods that add categories, photos, likes and authors. The categories, photos
 * and authors maps hold all the data, so each reply is built from them when the request arrives. A
 * null reply, or a runtime or JSON exception thrown in answer, goes out as an empty 404. Text and
 * JSON replies are sent as UTF-8 and image bytes as they are.
 */
package standin.social;

import app.config.CodeHelpers;

import com.mobile.bizo.common.HashHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the users' content server (not to be had): the endpoints the app's
 * UsersContentDownloadingService calls, on 127.0.0.1, keeping categories, photos, likes, reports,
 * deletions and author profiles in memory. Every signed request is checked the way the app signs
 * it (h=, with the app's salt placeholders). An author is known by the SHA-256 of the account
 * name. A photo sent not accepted, or reported, is blocked (hidden until a review). Changes are
 * listed from the datetime a client last asked for.
 * Run (org.json from the android-all jar): java -cp target/classes:ANDROID_ALL_JAR standin.social.UsersContentServer [PORT [CATEGORY...]]
 */
public class UsersContentServer {

	protected static final int THUMB_SIZE = 256;

	protected static class Photo {
		int id;
		String authorHash;
		String name;
		int categoryId;
		int likesCount;
		String publishDatetime;
		boolean blocked;
		boolean deleted;
		String modifyDatetime;
		byte[] data;
	}

	protected static class Author {
		String name;
		String photoUri;
	}

	protected final HttpServer server;
	protected final Map<Integer, String> categories = new TreeMap<Integer, String>();
	protected final Map<Integer, String> categoryDatetimes = new HashMap<Integer, String>();
	protected final Map<Integer, Photo> photos = new TreeMap<Integer, Photo>();
	protected final Map<String, Author> authors = new HashMap<String, Author>();

	public UsersContentServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The address the app's setting usersContentServerUrl takes.
	 */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/userscontent";
	}

	public synchronized void addCategory(int id, String name) {
		categories.put(id, name);
		categoryDatetimes.put(id, now());
	}

	public synchronized int addPhoto(String authorHash, String name, int categoryId, boolean accepted, byte[] data) {
		Photo photo = new Photo();
		photo.id = photos.size() + 1;
		photo.authorHash = authorHash;
		photo.name = name;
		photo.categoryId = categoryId;
		photo.publishDatetime = now();
		photo.blocked = !accepted;
		photo.modifyDatetime = photo.publishDatetime;
		photo.data = data;
		photos.put(photo.id, photo);
		return photo.id;
	}

	public synchronized void like(int id) {
		Photo photo = photos.get(id);
		photo.likesCount++;
		photo.modifyDatetime = now();
	}

	/**
	 * The profile the ranking shows for the account; the app sends it when it asks for the ranking.
	 */
	public synchronized void setAuthor(String account, String name, String photoUri) {
		Author author = new Author();
		author.name = name;
		author.photoUri = photoUri;
		authors.put(HashHelper.calculateSHA256(account), author);
	}

	/**
	 * The photo's id as the server keeps it: null when there is none of that name, or it is deleted.
	 */
	public synchronized Integer findPhoto(String name) {
		for (Photo photo : photos.values()) {
			if (photo.name.equals(name) && !photo.deleted) {
				return photo.id;
			}
		}
		return null;
	}

	public synchronized int getLikesCount(int id) {
		return photos.get(id).likesCount;
	}

	protected static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	protected static String sign(String s) {
		return HashHelper.calculateMD5("SALT_PREFIX_PLACEHOLDER" + s + "SALT_SUFFIX_PLACEHOLDER");
	}

	protected void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String endpoint = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		byte[] request = exchange.getRequestBody().readAllBytes();
		Object body;
		try {
			synchronized (this) {
				body = answer(endpoint, query, request);
			}
		} catch (RuntimeException | JSONException e) {
			body = null;
		}
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body != null ? body.toString().getBytes(StandardCharsets.UTF_8) : null;
		exchange.sendResponseHeaders(bytes != null ? 200 : 404, bytes != null ? bytes.length : -1);
		if (bytes != null) {
			OutputStream output = exchange.getResponseBody();
			output.write(bytes);
		}
		exchange.close();
	}

	/**
	 * The reply: text, JSON or image bytes; null for an unknown request, a wrong signature or an
	 * unknown photo (404).
	 */
	protected Object answer(String endpoint, Map<String, String> query, byte[] request) throws JSONException, IOException {
		String h = query.get("h");
		String id = query.get("id");
		Photo photo = id != null ? photos.get(Integer.valueOf(id)) : null;
		switch (endpoint) {
			case "currentDatetime.py":
				return now();
			case "getCategories.py":
				if (!sign(query.get("modifyDatetime")).equals(h)) {
					return null;
				}
				JSONArray categoryList = new JSONArray();
				for (Map.Entry<Integer, String> category : categories.entrySet()) {
					if (categoryDatetimes.get(category.getKey()).compareTo(query.get("modifyDatetime")) >= 0) {
						categoryList.put(new JSONObject().put("id", category.getKey()).put("name", category.getValue()));
					}
				}
				return categoryList;
			case "getPhotosPart.py":
				String since = query.get("modifyDatetime");
				if (!sign(since).equals(h)) {
					return null;
				}
				List<Photo> changed = new ArrayList<Photo>();
				for (Photo p : photos.values()) {
					if (p.modifyDatetime.compareTo(since) >= 0) {
						changed.add(p);
					}
				}
				int start = Math.min(Integer.parseInt(query.get("start")), changed.size());
				int end = Math.min(start + Integer.parseInt(query.get("size")), changed.size());
				JSONArray photoList = new JSONArray();
				for (Photo p : changed.subList(start, end)) {
					photoList.put(new JSONObject().put("id", p.id).put("authorHash", p.authorHash).put("name", p.name)
							.put("categoryId", p.categoryId).put("likesCount", p.likesCount).put("important", 0)
							.put("publishDatetime", p.publishDatetime).put("blocked", p.blocked ? 1 : 0).put("deleted", p.deleted ? 1 : 0));
				}
				return photoList;
			case "addPhoto.py":
				if (!sign(query.get("author") + query.get("name")).equals(h) || !categories.containsKey(Integer.valueOf(query.get("categoryId")))) {
					return null;
				}
				addPhoto(query.get("author"), query.get("name"), Integer.parseInt(query.get("categoryId")), "1".equals(query.get("accepted")), request);
				return "ok";
			case "like.py":
				if (photo == null || !sign(id).equals(h)) {
					return null;
				}
				like(photo.id);
				return "ok";
			case "report.py":
				if (photo == null || !sign(id).equals(h)) {
					return null;
				}
				photo.blocked = true;
				photo.modifyDatetime = now();
				return "ok";
			case "delete.py":
				if (photo == null || !sign(id).equals(h) || !photo.authorHash.equals(query.get("author"))) {
					return null;
				}
				photo.deleted = true;
				photo.modifyDatetime = now();
				return "ok";
			case "photo.py":
				return photo != null && !photo.deleted && sign(id).equals(h) ? photo.data : null;
			case "thumb.py":
				return photo != null && !photo.deleted && sign(id).equals(h) ? thumbnail(photo.data) : null;
			case "categoryIcon.py":
				// A category's icon is the thumbnail of its most liked photo.
				Photo top = null;
				for (Photo p : photos.values()) {
					if (String.valueOf(p.categoryId).equals(id) && !p.blocked && !p.deleted && (top == null || p.likesCount > top.likesCount)) {
						top = p;
					}
				}
				return top != null && sign(id).equals(h) ? thumbnail(top.data) : null;
			case "getAuthor.py":
				String authorHash = query.get("authorHash");
				if (!sign(authorHash).equals(h)) {
					return null;
				}
				JSONArray found = new JSONArray();
				if (authors.containsKey(authorHash)) {
					found.put(authorJson(authorHash));
				}
				return found;
			case "getAuthorRanks.py":
				String account = query.get("author");
				if (!sign(CodeHelpers.concatThree(account, query.get("name"), query.get("photoUri"))).equals(h)) {
					return null;
				}
				setAuthor(account, query.get("name"), query.get("photoUri"));
				List<JSONObject> ranking = new ArrayList<JSONObject>();
				for (String hash : authors.keySet()) {
					ranking.add(authorJson(hash).put("me", hash.equals(HashHelper.calculateSHA256(account)) ? 1 : 0));
				}
				ranking.sort((a1, a2) -> a2.optInt("allLikesCount") - a1.optInt("allLikesCount"));
				JSONArray ranks = new JSONArray();
				for (JSONObject author : ranking) {
					ranks.put(author.put("rank", ranks.length() + 1));
				}
				return ranks;
			default:
				return null;
		}
	}

	protected JSONObject authorJson(String authorHash) throws JSONException {
		int likes = 0;
		for (Photo p : photos.values()) {
			if (p.authorHash.equals(authorHash) && !p.deleted) {
				likes += p.likesCount;
			}
		}
		Author author = authors.get(authorHash);
		return new JSONObject().put("authorHash", authorHash).put("allLikesCount", likes).put("name", author.name).put("photoUri", author.photoUri);
	}

	/**
	 * The photo scaled to fit THUMB_SIZE, as JPEG; a photo that can't be read is served as it is.
	 */
	protected static byte[] thumbnail(byte[] data) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
		if (image == null) {
			return data;
		}
		float scale = Math.min(1f, THUMB_SIZE / (float) Math.max(image.getWidth(), image.getHeight()));
		BufferedImage thumb = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)), Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		UsersContentServer server = new UsersContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
		for (int i = 1; i < args.length; i++) {
			server.addCategory(i, args[i]);
		}
		server.start();
		System.out.println("Users' content server on " + server.getUrl());
	}
}
