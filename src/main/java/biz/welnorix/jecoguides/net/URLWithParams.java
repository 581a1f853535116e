/*
 * Builds API URLs. The constructor prefixes the call path with the scheme and fixed API base,
 * add() collects query parameters, and create() appends them after "?". Parameters live in a
 * HashMap, so their order in the query follows hash order rather than call order, and a repeated
 * name keeps only its last value. format() empties the map as it writes, so a second create() on
 * the same object yields no parameters.
 */
package biz.welnorix.jecoguides.net;

import biz.welnorix.jecoguides.SystemStrings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class URLWithParams {
	
	private static final String NAME_VALUE_SEPARATOR = "=";
	private static final String PARAMETER_SEPARATOR  = "&";
	
	protected Map<String,String> params = new HashMap<String,String>();
	
	protected String mUrl;
	
	/**
	 * Null or empty strings are skipped, so the name does not appear in the query at all.
	 */
	public URLWithParams add(String name, String value){

		if (value != null && !"".equals(value))
			params.put(name, value);
		return this;
	}
	
	/**
	 * The numeric and boolean overloads always store the value, using Java's toString forms, such
	 * as "2.5" for 2.5 and "true" for true.
	 */
	public URLWithParams add(String name, int value){
		params.put(name, Integer.toString(value));
        return this;
	}
	
	public URLWithParams add(String name, double value){
		params.put(name, Double.toString(value));
        return this;
	}
	
	public URLWithParams add(String name, float value){
		params.put(name, Float.toString(value));
        return this;
	}
	
	public URLWithParams add(String name, boolean value){
		params.put(name, Boolean.toString(value));
        return this;
	}
	
	public String create(){
		return mUrl + "?" + format();
	}
	
	/**
	 * Example: add("q","a b") then add("n",3) gives "q=a+b&n=3" or "n=3&q=a+b", depending on hash
	 * order.
	 */
	public String format(){
		StringBuilder result = new StringBuilder();

        Iterator<Map.Entry<String,String>> iter = params.entrySet().iterator();
        //iterate and all instances of parameters
        while (iter.hasNext()) {
          Map.Entry<String,String> pairs = iter.next();
          
          //get parameter's name and value
          String encodedName = encode(pairs.getKey());
          String value = pairs.getValue();
          // Existen casos en los que el valor es nulo.
          String encodedValue = (value != null) ? encode(value): "";

          //separate name-value pairs
          if (result.length() > 0) {
        	  // The separator goes before every pair but the first, so there is never a leading or
        	  // trailing "&".
        	  result.append(PARAMETER_SEPARATOR);
          }
          
          //param=value
          result.append(encodedName);
          result.append(NAME_VALUE_SEPARATOR);
          result.append(encodedValue);
          
          // Removing each entry as it is written is what leaves the map empty afterward.
          iter.remove();
        }
        
        return result.toString();
	}
	
	private String encode(String content) {
		try {
			// Characters are taken as ISO-8859-1 bytes, so "é" becomes "%E9" and a space becomes
			// "+".
			return URLEncoder.encode(content, "ISO-8859-1");
		} catch (UnsupportedEncodingException problem) {
			// Reached only if the charset is unsupported, and it surfaces that as an unchecked
			// exception.
			throw new IllegalArgumentException(problem);
		}		
	}
	
	public URLWithParams(String callUrl){
		// callUrl is appended as is, so it must start with "/".
		mUrl = SystemStrings.API_SCHEME + "://www.tourapp.example/mobile3/api" + callUrl;
	}
	
}
