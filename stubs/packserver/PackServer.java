/*
 * Stands in for the app's pack server (NetworkHandler's PACK_INFO_URL), which can't be had here.
 * It serves the pack list at /client/getPacks and each pack's preview and sticker zips, all made
 * from a folder holding one subfolder per pack: its PNGs and a pack.properties with title,
 * inapp_name, groupNo, available and free. Point the app at it with the system property
 * pack.info.url=http://127.0.0.1:PORT/client/getPacks.
 *
 * Usage: java packserver.PackServer PORT PACKS_FOLDER
 */
package packserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackServer {

	private static final String PACK_LIST_PATH = "/client/getPacks";
	private static final String PACK_PATH = "/packs/";
	private static final String PREVIEW_ZIP = "preview.zip";
	private static final String STICKER_ZIP = "stickers.zip";

	private final int mPort;
	private final File mFolder;
	private HttpServer mServer;

	public PackServer(int port, File folder) {
		mPort = port;
		mFolder = folder;
	}

	/**
	 * Binds to 127.0.0.1 only; port 0 takes a free port, which getPort() then tells.
	 */
	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort), 0);
		mServer.createContext(PACK_LIST_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				send(exchange, 200, "application/json", packList(baseUrl(exchange)).getBytes(StandardCharsets.UTF_8));
			}
		});
		mServer.createContext(PACK_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// /packs/<pack folder>/preview.zip or /packs/<pack folder>/stickers.zip
				String[] parts = exchange.getRequestURI().getPath().substring(PACK_PATH.length()).split("/");
				File pack = parts.length == 2 ? new File(mFolder, parts[0]) : null;
				if (pack != null && new File(pack, "pack.properties").isFile()
						&& (PREVIEW_ZIP.equals(parts[1]) || STICKER_ZIP.equals(parts[1]))) {
					send(exchange, 200, "application/zip", zipPngs(pack));
				} else {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		mServer.start();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/**
	 * The zip addresses point back at the host and port the request came to.
	 */
	private String baseUrl(HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "127.0.0.1:" + getPort();
		}
		return "http://" + host;
	}

	private String packList(String baseUrl) throws IOException {
		StringBuilder json = new StringBuilder("{\"packs\":[");
		boolean first = true;
		for (File pack : packFolders()) {
			Properties values = new Properties();
			try (InputStream in = new FileInputStream(new File(pack, "pack.properties"))) {
				values.load(in);
			}
			String packUrl = baseUrl + PACK_PATH + pack.getName() + "/";
			if (!first) {
				json.append(',');
			}
			first = false;
			json.append('{')
					.append("\"title\":").append(quote(values.getProperty("title"))).append(',')
					.append("\"inapp_name\":").append(quote(values.getProperty("inapp_name"))).append(',')
					.append("\"groupNo\":").append(Integer.parseInt(values.getProperty("groupNo").trim())).append(',')
					.append("\"available\":").append(Integer.parseInt(values.getProperty("available").trim())).append(',')
					.append("\"free\":").append(Integer.parseInt(values.getProperty("free").trim())).append(',')
					.append("\"zip_url_preview\":").append(quote(packUrl + PREVIEW_ZIP)).append(',')
					.append("\"zipurl\":").append(quote(packUrl + STICKER_ZIP)).append(',')
					.append("\"md5\":").append(quote(md5(zipPngs(pack))))
					.append('}');
		}
		return json.append("]}").toString();
	}

	private File[] packFolders() {
		File[] packs = mFolder.listFiles(f -> new File(f, "pack.properties").isFile());
		if (packs == null) {
			packs = new File[0];
		}
		Arrays.sort(packs);
		return packs;
	}

	/**
	 * The pack's PNGs as entries "<pack folder>/<file>.png", in name order and with a fixed time,
	 * so the same folder always gives the same bytes (and md5).
	 */
	private static byte[] zipPngs(File pack) throws IOException {
		File[] pngs = pack.listFiles(f -> f.isFile() && f.getName().endsWith(".png"));
		Arrays.sort(pngs);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (File png : pngs) {
				ZipEntry entry = new ZipEntry(pack.getName() + "/" + png.getName());
				entry.setTime(0L);
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(png.toPath()));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String quote(String value) {
		if (value == null) {
			return "null";
		}
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java packserver.PackServer PORT PACKS_FOLDER");
			System.exit(2);
		}
		PackServer server = new PackServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("Pack server on http://127.0.0.1:" + server.getPort() + PACK_LIST_PATH
				+ " serving " + new File(args[1]).getAbsolutePath());
	}
}
