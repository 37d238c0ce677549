// Stand-in for the app's REST server: a small HTTP server on 127.0.0.1 that answers every call of
// the app's EndpointsURL (POST /<Name>, form-encoded or multipart) from the seed data in
// stubs/server/data.json and the state it builds while it runs, and serves the stored images
// (GET /images/<name>.jpg). The calls themselves are in Api.
package com.allavia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONObject;

public class StubServer {

	static final int[] SIZES = {200, 400, 600};

	private final HttpServer server;
	private final ExecutorService pool;
	private final File imageDir;
	private final Api api;

	/** Starts the server on 127.0.0.1; port 0 picks a free port (see getPort). */
	public static StubServer start(int port) throws Exception {
		return new StubServer(port);
	}

	public static void main(String[] args) throws Exception {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8047);
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("Stand-in REST server listening on " + s.baseUrl());
	}

	private StubServer(int port) throws Exception {
		System.setProperty("java.awt.headless", "true");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		imageDir = Files.createTempDirectory("stub-server-images").toFile();
		String path = System.getProperty("allavia.server.data", "stubs/server/data.json");
		api = new Api(this, new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)));
		pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
		File[] files = imageDir.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
		imageDir.delete();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort() + "/";
	}

	String imageUrl(String name) {
		return name == null || name.isEmpty() ? "" : baseUrl() + "images/" + name;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String name = ex.getRequestURI().getPath().substring(1);
			if (name.startsWith("images/")) {
				File f = new File(imageDir, name.substring(7));
				if (!name.substring(7).matches("[A-Za-z0-9_.-]+") || !f.isFile())
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, "image/jpeg", Files.readAllBytes(f.toPath()));
				return;
			}
			Api.Req r = new Api.Req();
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
			if (type.toLowerCase().startsWith("multipart/form-data") && b.find())
				multipart(body, b.group(1), r);
			else
				form(new String(body, StandardCharsets.UTF_8), r);
			JSONObject out;
			try {
				out = api.call(name, r);
			} catch (InvocationTargetException e) {
				e.getCause().printStackTrace();
				out = Api.err("server problem: " + e.getCause());
			}
			send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json; charset=utf-8", Api.err("server problem: " + e).toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static void form(String body, Api.Req r) {
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			r.add(decode(k), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s; // a stray '%': keep the text as sent
		}
	}

	/** Text parts become parameters; the part with a filename (the app names it "image") is the file. */
	private static void multipart(byte[] body, String boundary, Api.Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.UTF_8);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2; // the delimiter's CRLF, or "--" at the end
			if (start > body.length || body[start - 2] == '-')
				break;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
			if (next < 0 || headEnd < 0 || headEnd > next)
				break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			Matcher name = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"").matcher(head);
			if (head.contains("filename="))
				r.file = data;
			else if (name.find())
				r.add(name.group(1), new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	/**
	 * Stores <base>.jpg (the given bytes, or a solid picture of the given colour) plus
	 * <base>_200/_400/_600.jpg scaled copies. Bytes that ImageIO cannot read are stored as they are
	 * under every name.
	 */
	void saveImage(String base, byte[] jpeg, String colour) throws IOException {
		BufferedImage img;
		if (jpeg == null) {
			img = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.decode(colour));
			g.fillRect(0, 0, 600, 600);
			g.dispose();
			ImageIO.write(img, "jpg", new File(imageDir, base + ".jpg"));
		} else {
			img = ImageIO.read(new ByteArrayInputStream(jpeg));
			Files.write(new File(imageDir, base + ".jpg").toPath(), jpeg);
		}
		for (int size : SIZES) {
			File f = new File(imageDir, base + "_" + size + ".jpg");
			if (img == null) {
				Files.write(f.toPath(), jpeg);
				continue;
			}
			int w = Math.min(size, img.getWidth()), h = Math.max(1, img.getHeight() * w / img.getWidth());
			BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, w, h, null);
			g.dispose();
			ImageIO.write(scaled, "jpg", f);
		}
	}

	void deleteImage(String base) {
		new File(imageDir, base + ".jpg").delete();
		for (int size : SIZES)
			new File(imageDir, base + "_" + size + ".jpg").delete();
	}
}
