// Stand-in for the guide maker's servers, which cannot be reached here: the REST API
// (http://www.tourapp.example/mobile3/api/...) and the static-file host
// (http://www.travelguides.example/Server/Zip|Img/...), as the app's requests and models use
// them, plus the Twitter stand-in (TwitterStub) under /twitter/. It listens on 127.0.0.1:80 and
// computes every answer from the data in stubs/server/data/ (read relative to the working directory,
// the project root) and from what earlier calls stored in memory (accounts, comments, transactions).
// Tests call GuideServer.start() (once per JVM; later calls do nothing); the JVM resolves the two
// host names through -Djdk.net.hosts.file=stubs/hosts.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Each request's query string and form body are merged into one parameter map (body values win),
 * then route() picks a handler from the method and the first path segment after the API prefix,
 * reading a second segment as a numeric id; handle() holds the server's lock around route(), so
 * the in-memory lists change one request at a time. Routes outside the open set need a Basic
 * Authorization header whose login (case ignored) and password match a user row; otherwise the
 * reply is a 401 with a challenge header. Guide listings start from the highest-numbered
 * non-preview version per guide and language, join it with price, organisation, comment and
 * transaction data, then filter, sort and cut the rows into pages whose Links.Next repeats the
 * parameters with the next skip. Archives and placeholder images are built on first request and
 * kept in the files map, so a version's archive size stays the same between calls. Any exception
 * while reading or routing a request becomes a 500 JSON reply.
 */
public class GuideServer implements HttpHandler {

	/** Set once the server runs in this JVM (a system property, so it holds across class loaders). */
	static final String RUNNING = "stubserver.running";
	/** Optional cap on the page size of the store lists (requests asking for fewer than 100 rows). */
	public static final String MAX_PAGE_SIZE = "stubserver.maxPageSize";
	static final String DATA = "stubs/server/data/";
	static final String API = "/mobile3/api/";
	static final String TWITTER = "http://127.0.0.1/twitter/";
	static final int COMMENT_PAGE_SIZE = 2;

	final List<Map<String, Object>> languages, users, organizations, prices, guides, comments, transactions;
	final Map<Integer, Map<String, Object>> versions = new TreeMap<Integer, Map<String, Object>>();
	final Map<Integer, Map<String, Object>> extras = new HashMap<Integer, Map<String, Object>>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final TwitterStub twitter;

	public static void start() {
		synchronized ("stubserver.GuideServer".intern()) {
			if (System.getProperty(RUNNING) != null) return;
			final Exception[] failure = new Exception[1];
			// Created and started on a daemon thread, so the server's own threads are daemons too.
			Thread starter = new Thread(new Runnable() {
				public void run() {
					try {
						HttpServer server = HttpServer.create(
								new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), 80), 50);
						server.createContext("/", new GuideServer());
						server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
							public Thread newThread(Runnable r) {
								Thread t = new Thread(r, "GuideServer");
								t.setDaemon(true);
								return t;
							}
						}));
						server.start();
					} catch (Exception e) {
						failure[0] = e;
					}
				}
			});
			starter.setDaemon(true);
			starter.start();
			try {
				starter.join();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			if (failure[0] != null) throw new IllegalStateException("GuideServer cannot start on 127.0.0.1:80", failure[0]);
			// twitter4j-core 3.0.6 settings that point it at the Twitter stand-in
			System.setProperty("twitter4j.restBaseURL", TWITTER + "1.1/");
			System.setProperty("twitter4j.oauth.requestTokenURL", TWITTER + "oauth/request_token");
			System.setProperty("twitter4j.oauth.authorizationURL", TWITTER + "oauth/authorize");
			System.setProperty("twitter4j.oauth.accessTokenURL", TWITTER + "oauth/access_token");
			System.setProperty(RUNNING, "127.0.0.1:80");
		}
	}

	GuideServer() throws IOException {
		languages = list(read("languages.json"));
		users = list(read("users.json"));
		Map<String, Object> catalog = map(read("guides.json"));
		organizations = list(catalog.get("Ente"));
		prices = list(catalog.get("Prezzo"));
		guides = list(catalog.get("Pacchetto"));
		comments = list(read("comments.json"));
		transactions = list(read("transactions.json"));
		for (String f : new File(DATA + "versions").list()) {
			Map<String, Object> v = map(read("versions/" + f));
			versions.put(num(v, "IDVersione"), v);
			List<Map<String, Object>> points = new ArrayList<Map<String, Object>>(list(v.get("Punti")));
			points.add(map(v.get("PuntoCentrale")));
			for (Map<String, Object> p : points) {
				if (!p.containsKey("Aggiunte")) p.put("Aggiunte", new ArrayList<Object>());
				if (!p.containsKey("Tracciati")) p.put("Tracciati", new ArrayList<Object>());
				for (Map<String, Object> x : list(p.get("Aggiunte"))) extras.put(num(x, "IDAggiunta"), x);
			}
		}
		twitter = new TwitterStub(map(read("twitter.json")));
	}

	static Object read(String name) throws IOException {
		return Json.parse(new String(Files.readAllBytes(new File(DATA + name).toPath()), StandardCharsets.UTF_8));
	}

	// ---- HTTP plumbing

	static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Reply header(String k, String v) {
			headers.put(k, v);
			return this;
		}
	}

	static Reply json(int status, Object o) {
		return new Reply(status, "application/json; charset=utf-8", Json.write(o).getBytes(StandardCharsets.UTF_8));
	}

	static Reply error(int status, String message) {
		return json(status, obj("Message", message));
	}

	static Reply ok(String key, Object value) {
		return json(200, obj(key, value));
	}

	public void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath();
			// A request line such as "//Server/Img/..." parses as authority "Server" plus path "/Img/...".
			if (uri.getScheme() == null && uri.getRawAuthority() != null) path = "/" + uri.getRawAuthority() + path;
			path = path.replaceAll("/{2,}", "/");
			Map<String, String> params = form(uri.getRawQuery());
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
			params.putAll(form(body.toString("UTF-8")));
			synchronized (this) {
				r = route(ex.getRequestMethod(), path, params, ex.getRequestHeaders());
			}
		} catch (Exception e) {
			r = error(500, String.valueOf(e));
		}
		for (Map.Entry<String, String> h : r.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		OutputStream out = ex.getResponseBody();
		out.write(r.body);
		out.close();
	}

	static Map<String, String> form(String query) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (query == null) return m;
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
		return m;
	}

	Reply route(String method, String path, Map<String, String> p, Headers h) throws IOException {
		if (path.startsWith("/twitter/")) return twitter.handle(method, path.substring("/twitter/".length()), p, h);
		if (path.startsWith("/Server/")) return file(path.substring("/Server/".length()));
		String[] seg = path.startsWith(API) ? path.substring(API.length()).split("/") : new String[] { path };
		String route = method + " " + seg[0] + (seg.length > 1 ? "/{id}" : "");
		int id = seg.length > 1 ? Integer.parseInt(seg[1]) : 0;
		if (route.equals("GET Language")) return ok("Language", languages);
		if (route.equals("POST Utente")) return register(p);
		if (route.equals("GET GetPassword")) {
			return find(users, "Login", p.get("Login")) != null ? ok("GetPassword", obj("mailSent", true))
					: error(404, "Unknown login");
		}
		if (route.equals("GET VersioneUpdate/{id}")) return versionUpdate(id);
		if (route.equals("GET Commento")) return comments(p);
		if (!route.matches("GET (Login|VersioneList(High|Top|Utente)?)|POST (Commento|InviaMail|TransazioneSicura)|PUT Utente/\\{id\\}")) {
			return error(404, "No route for " + method + " " + path);
		}
		Map<String, Object> u = caller(h);
		if (u == null) {
			return error(401, "Authorization has been denied for this request.").header("WWW-Authenticate", "Basic realm=\"jeco\"");
		}
		if (route.equals("GET Login")) return ok("Utente", user(u));
		if (route.equals("PUT Utente/{id}")) return updateUser(u, p);
		if (route.startsWith("GET VersioneList")) return snapshots(seg[0], u, p);
		if (route.equals("POST Commento")) return addComment(u, p);
		if (route.equals("POST InviaMail")) {
			return p.containsKey("IDPacchetto") && guide(p.get("IDPacchetto")) == null ? error(404, "Unknown guide")
					: ok("InviaMail", obj("mailSent", true));
		}
		return addTransaction(u, p);
	}

	// ---- users

	Map<String, Object> caller(Headers h) {
		String auth = h.getFirst("Authorization");
		if (auth == null) return null;
		String pair = new String(Base64.getDecoder().decode(auth.substring("Basic ".length())), StandardCharsets.UTF_8);
		int colon = pair.indexOf(':');
		Map<String, Object> u = find(users, "Login", pair.substring(0, colon));
		return u != null && str(u, "Password").equals(pair.substring(colon + 1)) ? u : null;
	}

	static boolean guest(Map<String, Object> u) {
		return Boolean.TRUE.equals(u.get("Ospite"));
	}

	Map<String, Object> user(Map<String, Object> u) {
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "IDUtente", "Login", "Nome", "Cognome", "FBLogin", "FBID", "TWLogin", "TWToken", "IDEnte", "DataNascita" }) {
			if (u.containsKey(k)) o.put(k, u.get(k));
		}
		int count = 0;
		for (Map<String, Object> t : transactions) if (num(t, "IDUtente") == num(u, "IDUtente")) count++;
		o.put("NumTransazioni", count);
		return o;
	}

	Reply register(Map<String, String> p) {
		if (find(users, "Login", p.get("Login")) != null) return error(409, "User already registered");
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		u.put("IDUtente", nextId(users, "IDUtente"));
		u.put("Login", p.get("Login"));
		u.put("Password", p.get("Password"));
		for (String k : new String[] { "Nome", "Cognome", "FBLogin", "FBID", "TWLogin", "TWToken" }) u.put(k, "");
		u.put("IDEnte", 0);
		users.add(u);
		return ok("Utente", obj("IDUtente", u.get("IDUtente")));
	}

	Reply updateUser(Map<String, Object> u, Map<String, String> p) {
		if (guest(u)) return error(403, "Cannot change this user");
		for (String k : new String[] { "FBLogin", "FBID", "TWLogin", "TWToken" }) if (p.containsKey(k)) u.put(k, p.get(k));
		return ok("Utente", obj("IDUtente", u.get("IDUtente")));
	}

	// ---- guides, versions, snapshots

	Map<String, Object> guide(Object id) {
		return find(guides, "IDPacchetto", String.valueOf(id));
	}

	/** The latest version per guide and language among the published (or the preview) ones. */
	List<Map<String, Object>> latest(boolean preview) {
		Map<String, Map<String, Object>> best = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> v : versions.values()) {
			if (Boolean.TRUE.equals(v.get("Preview")) == preview) best.put(v.get("IDPacchetto") + "/" + v.get("Lingua"), v);
		}
		return new ArrayList<Map<String, Object>>(best.values());
	}

	int lastTransaction(Map<String, Object> u, Object guideId) {
		int last = 0;
		for (Map<String, Object> t : transactions) {
			if (!guest(u) && same(t.get("IDUtente"), u.get("IDUtente")) && same(t.get("IDPacchetto"), guideId)) {
				last = Math.max(last, num(t, "IDTransazione"));
			}
		}
		return last;
	}

	Reply snapshots(String list, Map<String, Object> u, Map<String, String> p) throws IOException {
		final Double lat = dbl(p.get("Latitudine")), lon = dbl(p.get("Longitudine"));
		String title = p.get("Titolo"), language = p.get("Language");
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> candidates = latest(false);
		if (list.equals("VersioneListUtente")) {
			for (Map<String, Object> v : latest(true)) {
				if (same(u.get("IDUtente"), guide(v.get("IDPacchetto")).get("IDUtente"))) candidates.add(v);
			}
		}
		for (Map<String, Object> v : candidates) {
			Map<String, Object> s = snapshot(v, u);
			if (list.equals("VersioneListUtente") && !Boolean.TRUE.equals(s.get("Preview")) && num(s, "LastTransazione") == 0) continue;
			String ente = str(map(s.get("Ente")), "Nome");
			if (!blank(title) && !str(s, "Titolo").toLowerCase().contains(title.toLowerCase())
					&& !ente.toLowerCase().contains(title.toLowerCase())) continue;
			if (!blank(language) && !language.equals(s.get("Lingua"))) continue;
			if (lat != null && lon != null) s.put("Distanza", (int) Math.round(km(s, lat, lon)));
			found.add(s);
		}
		Comparator<Map<String, Object>> order = null;
		if (list.equals("VersioneListHigh")) order = descending("VotoMedio");
		else if (list.equals("VersioneListTop")) order = descending("NumDownload");
		else if (list.equals("VersioneList") && lat != null && lon != null) order = new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Double.compare(km(a, lat, lon), km(b, lat, lon));
			}
		};
		else if (list.equals("VersioneList")) order = descending("DataCreazione");
		if (order != null) Collections.sort(found, order);
		int size = parseInt(p.get("A3API_PageSize"), 0), cap = Integer.getInteger(MAX_PAGE_SIZE, 0);
		if (cap > 0 && size > cap && size < 100) size = cap;
		return page("Versione", found, p, size);
	}

	static Comparator<Map<String, Object>> descending(final String key) {
		return new Comparator<Map<String, Object>>() {
			@SuppressWarnings("unchecked")
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return ((Comparable<Object>) b.get(key)).compareTo(a.get(key));
			}
		};
	}

	static double km(Map<String, Object> s, double lat, double lon) {
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(((Number) s.get("Latitudine")).doubleValue());
		double dLon = Math.toRadians(((Number) s.get("Longitudine")).doubleValue() - lon);
		double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** One page of rows; Links.Next repeats the request's parameters with the next A3API_Skip. */
	static Reply page(String key, List<?> rows, Map<String, String> p, int size) throws IOException {
		int skip = Math.min(parseInt(p.get("A3API_Skip"), 0), rows.size());
		int end = size > 0 ? Math.min(rows.size(), skip + size) : rows.size();
		Map<String, Object> out = obj(key, new ArrayList<Object>(rows.subList(skip, end)));
		if (end < rows.size()) {
			if (!p.containsKey("A3API_PageSize")) p.put("A3API_PageSize", String.valueOf(size));
			StringBuilder next = new StringBuilder();
			for (Map.Entry<String, String> e : p.entrySet()) {
				if (!e.getKey().equals("A3API_Skip")) {
					next.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
				}
			}
			out.put("Links", obj("Next", next.append("A3API_Skip=").append(end).toString()));
		}
		return json(200, out);
	}

	Map<String, Object> snapshot(Map<String, Object> v, Map<String, Object> u) throws IOException {
		Map<String, Object> g = guide(v.get("IDPacchetto")), central = map(v.get("PuntoCentrale"));
		Map<String, Object> s = new LinkedHashMap<String, Object>();
		s.put("IDVersione", v.get("IDVersione"));
		s.put("IDPacchetto", v.get("IDPacchetto"));
		s.put("IDPuntoCentrale", central.get("IDPunto"));
		for (String k : new String[] { "Titolo", "Sommario", "Contenuto" }) s.put(k, v.get(k));
		s.put("Latitudine", central.get("Latitudine"));
		s.put("Longitudine", central.get("Longitudine"));
		s.put("Cover", v.get("Cover"));
		s.put("NumPunti", list(v.get("Punti")).size());
		s.put("DimTotale", zip(v).length);
		s.put("ChangeLog", v.get("ChangeLog"));
		s.put("Lingua", v.get("Lingua"));
		s.put("Prezzo", find(prices, "IDPrezzo", String.valueOf(g.get("IDPrezzo"))));
		s.put("Ente", find(organizations, "IDEnte", String.valueOf(g.get("IDEnte"))));
		s.put("Pacchetto", obj("WebURL", g.get("WebURL")));
		s.put("DataCreazione", created(v));
		int count = 0, sum = 0;
		for (Map<String, Object> c : comments) {
			if (same(c.get("IDPacchetto"), g.get("IDPacchetto"))) {
				count++;
				sum += num(c, "Voto");
			}
		}
		s.put("NumCommenti", count);
		s.put("VotoMedio", count == 0 ? 0.0 : (double) sum / count);
		int downloads = num(g, "NumDownload");
		for (Map<String, Object> t : transactions) if (same(t.get("IDPacchetto"), g.get("IDPacchetto"))) downloads++;
		s.put("NumDownload", downloads);
		s.put("LastTransazione", lastTransaction(u, g.get("IDPacchetto")));
		s.put("Preview", Boolean.TRUE.equals(v.get("Preview")));
		s.put("Aggiunte", central.get("Aggiunte"));
		return s;
	}

	/** The "Versione" object of pacchetto.json: the version's data joined with its guide's. */
	Map<String, Object> guideVersion(Map<String, Object> v) {
		Map<String, Object> g = guide(v.get("IDPacchetto")), central = map(v.get("PuntoCentrale"));
		Map<String, Object> ente = find(organizations, "IDEnte", String.valueOf(g.get("IDEnte")));
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		for (String k : new String[] { "IDVersione", "Preview", "Titolo", "Sommario", "Contenuto", "ChangeLog" }) o.put(k, v.get(k));
		o.put("NumPunti", list(v.get("Punti")).size());
		o.put("Cover", v.get("Cover"));
		o.put("DataCreazione", v.get("DataCreazione"));
		o.put("Ente", ente);
		o.put("Language", find(languages, "Key", str(v, "Lingua")));
		o.put("PuntoCentrale", central);
		Map<String, Object> pack = new LinkedHashMap<String, Object>();
		pack.put("IDPacchetto", g.get("IDPacchetto"));
		pack.put("IDEnte", g.get("IDEnte"));
		pack.put("IDPuntoCentrale", central.get("IDPunto"));
		pack.put("IDPrezzo", g.get("IDPrezzo"));
		pack.put("Lingua", v.get("Lingua"));
		pack.put("LinguaDefault", g.get("LinguaDefault"));
		pack.put("NomeEnte", ente.get("Nome"));
		pack.put("WebURL", g.get("WebURL"));
		if (g.containsKey("DataPubblicazione")) pack.put("DataPubblicazione", g.get("DataPubblicazione"));
		pack.put("DataModifica", v.get("DataCreazione"));
		pack.put("Livelli", v.get("Livelli"));
		pack.put("Punti", v.get("Punti"));
		o.put("Pacchetto", pack);
		return o;
	}

	Reply versionUpdate(int guideId) throws IOException {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> v : latest(false)) {
			if (num(v, "IDPacchetto") != guideId) continue;
			Map<String, Object> o = new LinkedHashMap<String, Object>();
			for (String k : new String[] { "IDVersione", "IDPacchetto", "Lingua", "ChangeLog" }) o.put(k, v.get(k));
			o.put("DataCreazione", created(v));
			o.put("DimTotale", zip(v).length);
			out.add(o);
		}
		return ok("Versione", out);
	}

	// ---- comments and transactions

	Reply comments(Map<String, String> p) throws IOException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : comments) {
			if (!same(c.get("IDPacchetto"), p.get("IDPacchetto"))) continue;
			Map<String, Object> o = new LinkedHashMap<String, Object>(c);
			Map<String, Object> author = find(users, "IDUtente", String.valueOf(c.get("IDUtente")));
			String name = (str(author, "Nome") + " " + str(author, "Cognome")).trim();
			o.put("Autore", name.isEmpty() ? str(author, "Login") : name);
			rows.add(0, o); // newest first
		}
		Collections.sort(rows, descending("DataCreazione"));
		return page("Commento", rows, p, parseInt(p.get("A3API_PageSize"), COMMENT_PAGE_SIZE));
	}

	Reply addComment(Map<String, Object> u, Map<String, String> p) {
		if (guide(p.get("IDPacchetto")) == null) return error(404, "Unknown guide " + p.get("IDPacchetto"));
		Map<String, Object> c = new LinkedHashMap<String, Object>();
		c.put("IDCommento", nextId(comments, "IDCommento"));
		c.put("IDPacchetto", Integer.valueOf(p.get("IDPacchetto")));
		c.put("IDUtente", u.get("IDUtente"));
		c.put("Testo", p.get("Testo"));
		c.put("Voto", Integer.valueOf(p.get("Voto")));
		c.put("DataCreazione", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		comments.add(c);
		return ok("Commento", obj("IDCommento", c.get("IDCommento")));
	}

	Reply addTransaction(Map<String, Object> u, Map<String, String> p) {
		Map<String, Object> t = new LinkedHashMap<String, Object>();
		t.put("IDTransazione", nextId(transactions, "IDTransazione"));
		t.put("IDUtente", u.get("IDUtente"));
		t.put("IDPacchetto", Integer.valueOf(p.get("IDPacchetto")));
		transactions.add(t);
		return ok("Transazione", obj("IDTransazione", t.get("IDTransazione")));
	}

	// ---- static files: zips, images, flags, markers

	static final Pattern ZIP = Pattern.compile("Zip/(\\d+)"), MARKER = Pattern.compile("Img/Marker/And/m(\\d{4})\\.png"),
			FLAG = Pattern.compile("Img/Flag/(\\w+)_2x\\.png"), THUMB = Pattern.compile("Img/(\\d+)_thumb\\.jpg"), EXTRA = Pattern.compile("Img/(\\d+)\\.\\w+");

	Reply file(String path) throws IOException {
		Matcher m;
		if ((m = ZIP.matcher(path)).matches() && versions.containsKey(Integer.valueOf(m.group(1)))) {
			return new Reply(200, "application/zip", zip(versions.get(Integer.valueOf(m.group(1)))));
		}
		if ((m = MARKER.matcher(path)).matches()) return new Reply(200, "image/png", image("png", 48, 48, Integer.parseInt(m.group(1)), true));
		if ((m = FLAG.matcher(path)).matches() && find(languages, "Key", m.group(1)) != null) {
			return new Reply(200, "image/png", image("png", 64, 44, m.group(1).hashCode(), false));
		}
		if ((m = THUMB.matcher(path)).matches() && extras.containsKey(Integer.valueOf(m.group(1)))) {
			return new Reply(200, "image/jpeg", image("jpg", 160, 120, Integer.parseInt(m.group(1)), false));
		}
		if ((m = EXTRA.matcher(path)).matches() && extras.containsKey(Integer.valueOf(m.group(1)))) {
			Map<String, Object> x = extras.get(Integer.valueOf(m.group(1)));
			return new Reply(200, str(x, "Tipo"), extraFile(x));
		}
		return error(404, "No file at /Server/" + path);
	}

	byte[] extraFile(Map<String, Object> x) throws IOException {
		if (str(x, "Tipo").startsWith("image/")) return image("jpg", 640, 480, num(x, "IDAggiunta"), false);
		byte[] mp3 = new byte[417 * 40]; // audio/mpeg: 40 silent MPEG-1 Layer III frames, 128 kbit/s, 44.1 kHz, mono (about 1 s)
		for (int f = 0; f < mp3.length; f += 417) {
			mp3[f] = (byte) 0xFF;
			mp3[f + 1] = (byte) 0xFB;
			mp3[f + 2] = (byte) 0x90;
			mp3[f + 3] = (byte) 0xC0;
		}
		return mp3;
	}

	/** A placeholder image: one solid rectangle (or a circle on a clear ground), coloured by seed. */
	byte[] image(String format, int w, int h, int seed, boolean circle) throws IOException {
		String key = format + w + "x" + h + "/" + seed + circle;
		if (files.containsKey(key)) return files.get(key);
		BufferedImage img = new BufferedImage(w, h, circle ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((seed * 0.618034f) % 1f, 0.6f, 0.85f));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (circle) g.fillOval(4, 4, w - 8, h - 8);
		else g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		files.put(key, out.toByteArray());
		return out.toByteArray();
	}

	/** The version's archive: an ASCII pacchetto.json plus one file per extra of its points. */
	byte[] zip(Map<String, Object> v) throws IOException {
		String key = "zip/" + v.get("IDVersione");
		if (files.containsKey(key)) return files.get(key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		Map<String, Object> content = guideVersion(v);
		zip.putNextEntry(entry("pacchetto.json"));
		zip.write(Json.write(obj("Versione", content)).getBytes(StandardCharsets.US_ASCII));
		Map<Object, Map<String, Object>> own = new LinkedHashMap<Object, Map<String, Object>>();
		for (Map<String, Object> x : list(map(content.get("PuntoCentrale")).get("Aggiunte"))) own.put(x.get("IDAggiunta"), x);
		for (Map<String, Object> point : list(v.get("Punti"))) for (Map<String, Object> x : list(point.get("Aggiunte"))) own.put(x.get("IDAggiunta"), x);
		for (Map<String, Object> x : own.values()) {
			zip.putNextEntry(entry(x.get("IDAggiunta") + "." + x.get("Estensione")));
			zip.write(extraFile(x));
		}
		zip.close();
		files.put(key, out.toByteArray());
		return out.toByteArray();
	}

	static ZipEntry entry(String name) {
		ZipEntry e = new ZipEntry(name);
		e.setTime(new GregorianCalendar(2014, 0, 1).getTimeInMillis()); // fixed, so the bytes (and DimTotale) never change
		return e;
	}

	// ---- small helpers on the parsed JSON

	@SuppressWarnings("unchecked")
	static Map<String, Object> map(Object o) {
		return (Map<String, Object>) o;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Object o) {
		return o == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) o;
	}

	static Map<String, Object> obj(String k, Object v) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put(k, v);
		return m;
	}

	static int num(Map<String, Object> m, String k) {
		return m.get(k) == null ? 0 : ((Number) m.get(k)).intValue();
	}

	static String str(Map<String, Object> m, String k) {
		return m.get(k) == null ? "" : String.valueOf(m.get(k));
	}

	static String created(Map<String, Object> v) {
		return str(v, "DataCreazione").substring(0, 19).replace('T', ' ');
	}

	/** Ids compared as text, since the data holds them as numbers and requests as strings. */
	static boolean same(Object a, Object b) {
		return String.valueOf(a).equals(String.valueOf(b));
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	static Double dbl(String s) {
		try {
			return Double.valueOf(s);
		} catch (Exception e) {
			return null;
		}
	}

	/** The row whose key equals the value (numbers compared as text, logins ignoring case). */
	static Map<String, Object> find(List<Map<String, Object>> rows, String key, String value) {
		for (Map<String, Object> r : rows) {
			if (value != null && r.get(key) != null && String.valueOf(r.get(key)).equalsIgnoreCase(value.trim())) return r;
		}
		return null;
	}

	static int nextId(List<Map<String, Object>> rows, String key) {
		int max = 0;
		for (Map<String, Object> r : rows) max = Math.max(max, num(r, key));
		return max + 1;
	}
}
