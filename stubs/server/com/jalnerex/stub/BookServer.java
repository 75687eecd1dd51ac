/*
 * Stand-in for the book server (it can't be had). A local HTTP server on 127.0.0.1 that does the
 * server's work from a data folder (stubs/server/data):
 *   /reader/updatainfo.xml, /reader/book.xml   update info and book list (the app asks for
 *                                              "reader%2F..." names, which decode to these)
 *   /reader/books/<id>.txt                     book texts, with HTTP Range (206 + Content-Range)
 *   /bookManage/getBookInfo?bookId=N           one book as a book.xml list (404 if unknown)
 *   /bookManage/Jsp/library.jsp[?type=N]       the web library page (one category with type), links
 *                                              ".../justRead?bookId=N" and to the categories
 *   /pay/order?payType=&fee=&chargeId=&name=   creates an order (JSON: infoState, payStatusUrl,
 *                                              payUrl + referer for WeChat, android for Alipay)
 *   /pay/wechat?orderId=                       WeChat pay page (needs the referer), holds a weixin: link
 *   /pay/status?orderId=                       order status: unpaid until a test calls markPaid
 * Starting it points Constants.SERVER_URL at it. Every request is recorded (path, query, Range).
 */
package com.jalnerex.stub;

import com.jalnerex.constant.Constants;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookServer {

	/** One recorded request. */
	public static class Request {
		public final String method, path, query, range, referer;

		Request(String method, String path, String query, String range, String referer) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.range = range;
			this.referer = referer;
		}

		@Override
		public String toString() {
			return method + " " + path + (query == null ? "" : "?" + query) + (range == null ? "" : " [" + range + "]");
		}
	}

	/** One payment order. */
	public static class Order {
		public final String id, payType, name, chargeId;
		public final int fee;
		public volatile boolean paid;

		Order(String id, String payType, int fee, String chargeId, String name) {
			this.id = id;
			this.payType = payType;
			this.fee = fee;
			this.chargeId = chargeId;
			this.name = name;
		}
	}

	private static final Pattern TABLE = Pattern.compile("<table\\s+id=\"(\\d+)\"[^>]*/>");

	private final File dataDir;
	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String url;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	private final Map<String, Order> orders = Collections.synchronizedMap(new LinkedHashMap<String, Order>());
	private final Map<String, String[]> overrides = Collections.synchronizedMap(new LinkedHashMap<String, String[]>());
	private int nextOrder = 100000001;

	/** Starts on stubs/server/data (relative to the working directory, the project root). */
	public static BookServer start() throws IOException {
		return start(new File("stubs/server/data"));
	}

	public static BookServer start(File dataDir) throws IOException {
		BookServer server = new BookServer(dataDir);
		Constants.SERVER_URL = server.url;
		return server;
	}

	private BookServer(File dataDir) throws IOException {
		if (!new File(dataDir, "book.xml").isFile())
			throw new IOException("no book.xml in " + dataDir.getAbsolutePath());
		this.dataDir = dataDir;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (RuntimeException e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
				} finally {
					exchange.close();
				}
			}
		});
		http.setExecutor(executor);
		http.start();
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/** Stops the server; the server setting goes back to its default. */
	public void stop() {
		http.stop(0);
		executor.shutdownNow();
		if (url.equals(Constants.SERVER_URL))
			Constants.SERVER_URL = "https://books.example/";
	}

	/** "http://127.0.0.1:<port>/" */
	public String url() {
		return url;
	}

	/** Requests so far, oldest first (a copy). */
	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	/** Requests whose path starts with the prefix (e.g. "/pay/status"). */
	public List<Request> requests(String pathPrefix) {
		List<Request> found = new ArrayList<Request>();
		for (Request r : requests())
			if (r.path.startsWith(pathPrefix))
				found.add(r);
		return found;
	}

	/** The payment orders created so far, by order id. */
	public Map<String, Order> orders() {
		synchronized (orders) {
			return new LinkedHashMap<String, Order>(orders);
		}
	}

	/** Id of the newest order, or null. */
	public String lastOrderId() {
		String last = null;
		for (String id : orders().keySet())
			last = id;
		return last;
	}

	/** The test's own call: the order counts as paid from now on. Returns false for an unknown order. */
	public boolean markPaid(String orderId) {
		Order order = orders.get(orderId);
		if (order == null)
			return false;
		order.paid = true;
		return true;
	}

	/** From now on, requests for exactly this path get this status and body (for error tests). */
	public void override(String path, int status, String body) {
		overrides.put(path, new String[] { String.valueOf(status), body });
	}

	public void clearOverrides() {
		overrides.clear();
	}

	private void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String range = ex.getRequestHeaders().getFirst("Range");
		requests.add(new Request(ex.getRequestMethod(), path, query, range,
				ex.getRequestHeaders().getFirst("Referer")));

		String[] canned = overrides.get(path);
		if (canned != null) {
			send(ex, Integer.parseInt(canned[0]), "text/plain; charset=utf-8", canned[1].getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> params = parseQuery(query);

		if (path.startsWith("/reader/")) {
			serveFile(ex, path.substring("/reader/".length()), range);
		} else if (path.equals("/bookManage/getBookInfo")) {
			String xml = bookInfo(params.get("bookId"));
			if (xml == null)
				send(ex, 404, "text/plain", new byte[0]);
			else
				send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/bookManage/Jsp/library.jsp")) {
			send(ex, 200, "text/html; charset=utf-8", libraryPage(params.get("type")).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/pay/order")) {
			sendJson(ex, createOrder(params));
		} else if (path.equals("/pay/wechat")) {
			Order order = orders.get(params.get("orderId"));
			String referer = ex.getRequestHeaders().getFirst("Referer");
			if (order == null || !"wechat".equals(order.payType)) {
				send(ex, 404, "text/plain", new byte[0]);
			} else if (referer == null || !referer.equals(url + "pay/order")) {
				send(ex, 403, "text/plain", "bad referer".getBytes(StandardCharsets.UTF_8));
			} else {
				String page = "<html><head><script>var url=\"weixin://wxpay/bizpayurl?pr=" + order.id
						+ "\";location.href=url;</script></head><body>微信支付 " + order.fee + " 分</body></html>";
				send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			}
		} else if (path.equals("/pay/status")) {
			Order order = orders.get(params.get("orderId"));
			if (order == null)
				sendJson(ex, "{\"status\":\"NOORDER\"}");
			else
				sendJson(ex, "{\"orderId\":\"" + order.id + "\",\"fee\":" + order.fee + ",\"status\":\""
						+ (order.paid ? "DELIVRD" : "UNPAID") + "\"}");
		} else {
			send(ex, 404, "text/plain", new byte[0]);
		}
	}

	/** A file of the data folder, whole or the Range asked for ("bytes=N-" or "bytes=N-M"). */
	private void serveFile(HttpExchange ex, String name, String range) throws IOException {
		File file = new File(dataDir, name);
		if (name.contains("..") || !file.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		String type = name.endsWith(".xml") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8";
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null || !range.trim().startsWith("bytes=")) {
			send(ex, 200, type, data);
			return;
		}
		String spec = range.trim().substring("bytes=".length());
		int dash = spec.indexOf('-');
		long start, end;
		try {
			// A suffix range such as bytes=-500, or a list of ranges, fails to parse and is
			// answered with the whole file and 200, which HTTP permits in place of 206.
			start = Long.parseLong(spec.substring(0, dash).trim());
			String last = spec.substring(dash + 1).trim();
			end = last.isEmpty() ? data.length - 1 : Math.min(Long.parseLong(last), data.length - 1);
		} catch (RuntimeException e) {
			send(ex, 200, type, data);
			return;
		}
		if (start >= data.length || start > end) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(ex, 416, type, new byte[0]);
			return;
		}
		byte[] part = new byte[(int) (end - start + 1)];
		System.arraycopy(data, (int) start, part, 0, part.length);
		ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		send(ex, 206, type, part);
	}

	private List<String> bookTables() throws IOException {
		String xml = new String(Files.readAllBytes(new File(dataDir, "book.xml").toPath()), StandardCharsets.UTF_8);
		List<String> tables = new ArrayList<String>();
		Matcher m = TABLE.matcher(xml);
		while (m.find())
			tables.add(m.group());
		return tables;
	}

	/** The book as a list of one, in book.xml's form; null if the id is unknown. */
	private String bookInfo(String bookId) throws IOException {
		if (bookId == null)
			return null;
		for (String table : bookTables()) {
			Matcher m = TABLE.matcher(table);
			if (m.matches() && m.group(1).equals(bookId.trim()))
				return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<books>\n\t" + table + "\n</books>\n";
		}
		return null;
	}

	/** The books (of one category when type is given), each linked to justRead, and links to the categories. */
	private String libraryPage(String type) throws IOException {
		StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>书库</title></head><body>\n<p>");
		for (int i = 1; i <= Constants.CATEGORY_NAMES.length; i++)
			page.append("<a href=\"").append(url).append("bookManage/Jsp/library.jsp?type=").append(i).append("\">")
					.append(Constants.CATEGORY_NAMES[i - 1]).append("</a> ");
		page.append("</p>\n<ul>\n");
		Pattern name = Pattern.compile("name=\"([^\"]*)\"");
		Pattern bookType = Pattern.compile("type=\"(\\d+)\"");
		for (String table : bookTables()) {
			Matcher id = TABLE.matcher(table);
			Matcher n = name.matcher(table);
			Matcher t = bookType.matcher(table);
			if (id.matches() && n.find() && t.find() && (type == null || type.equals(t.group(1))))
				page.append("<li><a href=\"").append(url).append("bookManage/justRead?bookId=").append(id.group(1))
						.append("\">").append(n.group(1)).append("</a></li>\n");
		}
		return page.append("</ul></body></html>\n").toString();
	}

	private String createOrder(Map<String, String> params) {
		String payType = params.get("payType");
		int fee;
		try {
			fee = Integer.parseInt(params.get("fee"));
		} catch (RuntimeException e) {
			fee = 0;
		}
		if (fee <= 0 || params.get("chargeId") == null || params.get("name") == null
				|| !("wechat".equals(payType) || "alipay".equals(payType)))
			return "{\"infoState\":\"-1\",\"msg\":\"bad order\"}";
		Order order;
		synchronized (orders) {
			order = new Order(String.valueOf(nextOrder++), payType, fee, params.get("chargeId"), params.get("name"));
			orders.put(order.id, order);
		}
		StringBuilder json = new StringBuilder("{\"infoState\":\"0\",\"orderId\":\"").append(order.id)
				.append("\",\"payStatusUrl\":\"").append(url).append("pay/status?orderId=").append(order.id).append('"');
		if ("wechat".equals(payType))
			json.append(",\"payUrl\":\"").append(url).append("pay/wechat?orderId=").append(order.id)
					.append("\",\"referer\":\"").append(url).append("pay/order\"");
		else
			json.append(",\"android\":\"alipays://platformapi/startapp?orderId=").append(order.id).append('"');
		return json.append('}').toString();
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query == null)
			return params;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			try {
				if (eq > 0)
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
				// a malformed value is left out
			}
		}
		return params;
	}

	private static void sendJson(HttpExchange ex, String json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
