/*
 * Turns a parameter map into a query or form string. Pairs follow the map's iteration order, so a
 * LinkedHashMap keeps the order in which they were inserted.
 */
package it.app3.android.blowfish;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class UrlUtils {

	private static final String CHARSET = "UTF-8";

	/**
	 * Builds "k1=v1&k2=v2" with keys and values percent-encoded as UTF-8, so the result is pure
	 * ASCII. Pairs with a null key or value are skipped, as in the multipart body.
	 */
	public static String createQuery(Map<String, String> params) {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (param.getKey() == null || param.getValue() == null) {
				continue;
			}
			if (query.length() > 0) {
				query.append('&');
			}
			// Example: {"q": "a b", "x": null} gives "q=a+b". The space becomes "+", and the null
			// pair is dropped without leaving a separator.
			query.append(encode(param.getKey())).append('=').append(encode(param.getValue()));
		}
		return query.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, CHARSET);
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is not expected to run.
			throw new IllegalArgumentException(e);
		}
	}
}
