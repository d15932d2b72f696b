/*
 * Replacement of the app's back-end server, which cannot be had here. It keeps users, articles,
 * comments and feedback in memory and serves the paths and parameters that the app calls, each
 * answer a root element holding <err>text</err> or <res>...</res>, as NetAsyncTask parses it.
 * It listens on loopback only:
 *
 *   java stubs/server/backend/BackendServer.java PORT [VERSION [APK_FILE]]
 *
 * VERSION is the app version /appStart offers (default 1.0); APK_FILE is served at /appDownload.
 */
package backend;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
	static final int PAGE_SIZE = 10;
	/** The app version that /appStart answers. */
	public volatile String version = "1.0";
	/** The file that /appDownload serves. */
	public volatile byte[] apk = new byte[0];
	public final List<String[]> feedbacks = new ArrayList<>();
	private final ServerSocket socket;
	private Thread thread;
	private final Map<String, User> users = new HashMap<>();
	/** Newest first. */
	private final List<Article> articles = new ArrayList<>();
	private final byte[] defaultAvatar;

	static class User {
		String guid = UUID.randomUUID().toString(), name, password, sex = "male", birthday = "", introduce = "";
		byte[] avatar;
	}

	static class Article {
		String guid = UUID.randomUUID().toString(), content;
		User owner;
		byte[] picture;
		int praise, step;
		final List<String[]> comments = new ArrayList<>();
	}

	public BackendServer(int port) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 48 * 48; i++) {
			image.setRGB(i % 48, i / 48, 0x9E9E9E);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		defaultAvatar = png.toByteArray();
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** Serves on a daemon thread. */
	public BackendServer start() {
		thread = new Thread(this::serve, "backend");
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	public static void main(String[] args) throws IOException {
		BackendServer server = new BackendServer(Integer.parseInt(args[0]));
		if (args.length > 1) {
			server.version = args[1];
		}
		if (args.length > 2) {
			server.apk = Files.readAllBytes(Paths.get(args[2]));
		}
		System.out.println("Listening on http://127.0.0.1:" + server.port() + "/");
		server.serve();
	}

	/** One request a connection, read by hand: the app's paths start with "//", which URI parsers take for a host. */
	private void serve() {
		while (true) {
			try (Socket client = socket.accept()) {
				InputStream in = new BufferedInputStream(client.getInputStream());
				String target = line(in).split(" ")[1];
				int length = 0;
				String host = "";
				for (String header = line(in); !header.isEmpty(); header = line(in)) {
					String name = header.substring(0, header.indexOf(':')).trim();
					String value = header.substring(header.indexOf(':') + 1).trim();
					if (name.equalsIgnoreCase("Content-Length")) {
						length = Integer.parseInt(value);
					} else if (name.equalsIgnoreCase("Host")) {
						host = value;
					}
				}
				int q = target.indexOf('?');
				String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/");
				Map<String, String> p = parse(q < 0 ? null : target.substring(q + 1));
				p.putAll(parse(new String(in.readNBytes(length), UTF_8)));
				byte[] body;
				String type = path.equals("/about.jsp") ? "text/html; charset=UTF-8" : "application/octet-stream";
				synchronized (this) {
					body = file(path);
					if (body == null) {
						String xml;
						try {
							xml = "<res>" + answer(path, p, "http://" + host + "/") + "</res>";
						} catch (RuntimeException e) {
							xml = "<err>" + esc(e.getMessage()) + "</err>";
						}
						body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + xml + "</root>").getBytes(UTF_8);
						type = "text/xml; charset=UTF-8";
					}
				}
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.1 " + (body.length == 0 ? "404 Not Found" : "200 OK") + "\r\nContent-Type: " + type
						+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
				out.write(body);
				out.flush();
			} catch (IOException | RuntimeException e) {
				if (socket.isClosed()) {
					return;
				}
				e.printStackTrace();
			}
		}
	}

	/** Closes the port and waits until it is free. */
	public void stop() throws IOException, InterruptedException {
		socket.close();
		thread.join();
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(UTF_8);
	}

	/** The pictures, the APK and the about page; null for the XML paths. */
	private byte[] file(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/img/")) {
			Article a = find(articles, x -> x.guid.equals(name));
			return a == null || a.picture == null ? new byte[0] : a.picture;
		} else if (path.startsWith("/avatar/")) {
			User u = users.get(name);
			return u == null ? new byte[0] : u.avatar != null ? u.avatar : defaultAvatar;
		} else if (path.equals("/appDownload")) {
			return apk;
		} else if (path.equals("/about.jsp")) {
			return ("<html><head><meta charset=\"UTF-8\"><title>About</title></head><body><h1>笑话工厂</h1>"
					+ "<p>Version " + esc(version) + "</p></body></html>").getBytes(UTF_8);
		}
		return null;
	}

	private String answer(String path, Map<String, String> p, String base) {
		switch (path) {
		case "/appStart":
			return esc(version);
		case "/q":
			return items(page(feed(p.get("t")), p), base);
		case "/user/login": {
			User u = find(users.values(), x -> x.name.equals(p.get("username")));
			return u != null && u.password.equals(p.get("password")) ? session(u, base) : "0";
		}
		case "/user/register": {
			if (find(users.values(), x -> x.name.equals(p.get("username"))) != null) {
				return esc("用户名 " + p.get("username") + " 已被注册");
			}
			User u = new User();
			u.name = p.get("username");
			u.password = p.get("password");
			users.put(u.guid, u);
			return session(u, base);
		}
		case "/user/loadInfo": {
			User u = user(p.get("guid"));
			return "<items" + attr("avatarURL", base + "avatar/" + u.guid) + attr("name", u.name) + attr("birthday", u.birthday)
					+ attr("sex", u.sex) + attr("introduce", u.introduce) + "/>";
		}
		case "/user/edit": {
			User u = user(p.get("guid"));
			u.sex = p.getOrDefault("sex", u.sex);
			u.birthday = p.getOrDefault("birthday", u.birthday);
			u.introduce = p.getOrDefault("introduce", u.introduce);
			if (p.containsKey("avatar")) {
				u.avatar = Base64.getDecoder().decode(p.get("avatar"));
			}
			return "";
		}
		case "/article/myArticle": {
			User u = user(p.get("guid"));
			return items(page(articles.stream().filter(a -> a.owner == u).collect(Collectors.toList()), p), base);
		}
		case "/article/delete":
			articles.remove(article(p.get("guid")));
			return "";
		case "/article/praise":
			article(p.get("guid")).praise++;
			return "";
		case "/article/step":
			article(p.get("guid")).step++;
			return "";
		case "/article/appSend": {
			Article a = new Article();
			a.owner = user(p.get("guid"));
			a.content = p.get("content");
			if (p.containsKey("picture")) {
				a.picture = Base64.getDecoder().decode(p.get("picture"));
			}
			articles.add(0, a);
			return "";
		}
		case "/article/details": {
			Article a = article(p.get("guid"));
			StringBuilder item = new StringBuilder(item(a, base));
			item.setLength(item.length() - 2);
			item.append('>');
			for (String[] c : a.comments) {
				item.append("<reply").append(attr("ownerAvatar", base + "avatar/" + c[0])).append(attr("content", c[1])).append("/>");
			}
			return item.append("</item>").toString();
		}
		case "/article/comment": {
			Article a = article(p.get("guid"));
			a.comments.add(new String[] { user(p.get("userGuid")).guid, p.get("content") });
			return "";
		}
		case "/feedback":
			feedbacks.add(new String[] { p.get("contact"), p.get("content") });
			return "";
		default:
			throw new IllegalArgumentException("no such path: " + path);
		}
	}

	/** HOT by praise, ESSENCE by praise less step, NEW newest first, IMAGE with a picture, WORD without. */
	private List<Article> feed(String type) {
		List<Article> list = new ArrayList<>(articles);
		switch (String.valueOf(type)) {
		case "HOT":
			list.sort(Comparator.comparingInt(a -> -a.praise));
			break;
		case "ESSENCE":
			list.sort(Comparator.comparingInt(a -> a.step - a.praise));
			break;
		case "IMAGE":
			list.removeIf(a -> a.picture == null);
			break;
		case "WORD":
			list.removeIf(a -> a.picture != null);
			break;
		case "NEW":
			break;
		default:
			throw new IllegalArgumentException("no such type: " + type);
		}
		return list;
	}

	private static List<Article> page(List<Article> list, Map<String, String> p) {
		int from = (Integer.parseInt(p.get("page")) - 1) * PAGE_SIZE;
		return list.subList(Math.min(from, list.size()), Math.min(from + PAGE_SIZE, list.size()));
	}

	private static String items(List<Article> list, String base) {
		StringBuilder sb = new StringBuilder("<items>");
		for (Article a : list) {
			sb.append(item(a, base));
		}
		return sb.append("</items>").toString();
	}

	private static String item(Article a, String base) {
		return "<item" + attr("guid", a.guid) + attr("content", a.content) + attr("praise", "" + a.praise)
				+ attr("count", "" + a.comments.size()) + attr("imgURL", base + "img/" + (a.picture == null ? "no_photo" : a.guid))
				+ attr("ownerAvatar", base + "avatar/" + a.owner.guid) + attr("ownerNickname", a.owner.name)
				+ attr("ownerGuid", a.owner.guid) + "/>";
	}

	/** What login and register answer: guid|name|avatarURL. */
	private static String session(User u, String base) {
		return esc(u.guid + "|" + u.name + "|" + base + "avatar/" + u.guid);
	}

	private User user(String guid) {
		User u = users.get(guid);
		if (u == null) {
			throw new IllegalArgumentException("用户不存在");
		}
		return u;
	}

	private Article article(String guid) {
		Article a = find(articles, x -> x.guid.equals(guid));
		if (a == null) {
			throw new IllegalArgumentException("文章不存在");
		}
		return a;
	}

	private static <T> T find(Iterable<T> all, Predicate<T> test) {
		for (T t : all) {
			if (test.test(t)) {
				return t;
			}
		}
		return null;
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> map = new HashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
				}
			}
		}
		return map;
	}

	private static String attr(String name, String value) {
		return " " + name + "=\"" + esc(value) + "\"";
	}

	private static String esc(String s) {
		return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
