// Stand-in for the Twitter service (a sign-in service that cannot be reached here): the OAuth 1.0a
// PIN flow and the two REST v1.1 calls that twitter4j-core 3.0.6 makes for the app, served by
// GuideServer under /twitter/ (GuideServer.start() points twitter4j at it). Accounts and pre-issued
// access tokens come from stubs/server/data/twitter.json; tokens, PINs and tweets are kept in memory.
// OAuth signatures are not checked: a token identifies its account.
package stubserver;

import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TwitterStub {

	final List<Map<String, Object>> accounts;
	final List<Map<String, Object>> tweets = new ArrayList<Map<String, Object>>();
	/** request token -> {account, verifier}, both set once the user authorises it */
	final Map<String, Map<String, Object>> requests = new HashMap<String, Map<String, Object>>();
	/** access token -> account */
	final Map<String, Map<String, Object>> access = new HashMap<String, Map<String, Object>>();
	final SecureRandom random = new SecureRandom();

	TwitterStub(Map<String, Object> data) {
		accounts = GuideServer.list(data.get("Account"));
		for (Map<String, Object> a : accounts) if (a.containsKey("oauth_token")) access.put((String) a.get("oauth_token"), a);
	}

	GuideServer.Reply handle(String method, String path, Map<String, String> p, Headers h) throws IOException {
		Map<String, String> all = new HashMap<String, String>(p);
		String auth = h.getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth ")) {
			for (String part : auth.substring(6).split(",")) {
				String[] kv = part.trim().split("=", 2);
				all.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
			}
		}
		String token = all.get("oauth_token"), route = method + " " + path;
		if (route.equals("POST oauth/request_token")) {
			token = secret();
			requests.put(token, new HashMap<String, Object>());
			return text(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret() + "&oauth_callback_confirmed=true");
		}
		Map<String, Object> t = requests.get(token);
		if (route.equals("GET oauth/authorize")) {
			if (t == null) return text(404, "text/html", page("This page is no longer valid."));
			Map<String, Object> a = GuideServer.find(accounts, "screen_name", p.get("screen_name"));
			if (a == null || !String.valueOf(a.get("password")).equals(p.get("password"))) {
				return text(200, "text/html", page((p.containsKey("screen_name") ? "<p>Wrong user name or password.</p>" : "")
						+ "<form method=\"get\"><input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\">"
						+ "<input name=\"screen_name\"><input name=\"password\" type=\"password\"><input type=\"submit\" value=\"Authorize app\"></form>"));
			}
			String pin = String.format("%07d", random.nextInt(10000000));
			t.put("account", a);
			t.put("verifier", pin);
			return text(200, "text/html", page("<p>You have authorized the app as @" + a.get("screen_name")
					+ ". Enter this PIN in the app:</p><kbd><code id=\"oauth_pin\">" + pin + "</code></kbd>"));
		}
		if (route.equals("POST oauth/access_token")) {
			if (t == null || t.get("verifier") == null || !t.get("verifier").equals(all.get("oauth_verifier"))) {
				return error(401, 89, "Invalid or expired token");
			}
			requests.remove(token);
			Map<String, Object> a = GuideServer.map(t.get("account"));
			token = a.get("id") + "-" + secret();
			access.put(token, a);
			return text(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + secret() + "&user_id=" + a.get("id")
					+ "&screen_name=" + a.get("screen_name"));
		}
		if (!route.matches("GET 1.1/account/verify_credentials.json|POST 1.1/statuses/update.json")) {
			return error(404, 34, "Sorry, that page does not exist");
		}
		Map<String, Object> a = access.get(token);
		if (a == null) return error(401, 89, "Invalid or expired token");
		if (route.startsWith("GET")) return GuideServer.json(200, user(a));
		String status = p.get("status");
		for (Map<String, Object> old : tweets) {
			if (old.get("user") == a && status.equals(old.get("text"))) return error(403, 187, "Status is a duplicate.");
		}
		Map<String, Object> tweet = new LinkedHashMap<String, Object>();
		// Tweet ids here count up from 1 in the order tweets are posted, unlike Twitter's large
		// generated ids, and the tweet has only id, text and user, with no created_at or id_str.
		tweet.put("id", tweets.size() + 1);
		tweet.put("text", status);
		tweet.put("user", a);
		tweets.add(tweet);
		Map<String, Object> out = new LinkedHashMap<String, Object>(tweet);
		out.put("user", user(a));
		return GuideServer.json(200, out);
	}

	static Map<String, Object> user(Map<String, Object> a) {
		// The user object carries only id and screen_name, where the real v1.1 user object also
		// has fields such as name.
		Map<String, Object> u = GuideServer.obj("id", a.get("id"));
		u.put("screen_name", a.get("screen_name"));
		return u;
	}

	String secret() {
		return new BigInteger(160, random).toString(36);
	}

	static GuideServer.Reply error(int status, int code, String message) {
		Map<String, Object> e = GuideServer.obj("message", message);
		e.put("code", code);
		List<Object> errors = new ArrayList<Object>();
		errors.add(e);
		return GuideServer.json(status, GuideServer.obj("errors", errors));
	}

	static GuideServer.Reply text(int status, String type, String body) {
		return new GuideServer.Reply(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static String page(String body) {
		return "<!DOCTYPE html><html><head><title>Twitter / Authorize an application</title></head><body>" + body + "</body></html>";
	}
}
