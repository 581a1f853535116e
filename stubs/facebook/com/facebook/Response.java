// Stand-in for the Facebook SDK 3.x Response (com.facebook): a request's answer as a graph object
// (a JSON object read through GraphObject interfaces) or an error.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;

public class Response {

	private final JSONObject mGraphObject;
	private final FacebookRequestError mError;

	Response(JSONObject graphObject, FacebookRequestError error) {
		mGraphObject = graphObject;
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}

	public GraphObject getGraphObject() {
		return getGraphObjectAs(GraphObject.class);
	}

	/**
	 * getProperty(name) reads the field name of the answer, a getter getXxx() the field "xxx".
	 */
	public <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		if (mGraphObject == null) {
			return null;
		}
		return graphObjectClass.cast(Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
				new Class<?>[] { graphObjectClass }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("getProperty")) {
							return mGraphObject.opt((String) args[0]);
						}
						// A getter's name is only lowercased, so getFirstName() reads "firstname",
						// while the SDK maps it to "first_name".
						return mGraphObject.opt(name.substring(3).toLowerCase(Locale.US));
					}
				}));
	}
}
