// Stand-in for the Facebook SDK 3.x GraphObject (com.facebook.model): a Graph API answer.
package com.facebook.model;

/**
 * The SDK's interface also has setProperty, asMap and more.
 */
public interface GraphObject {
	Object getProperty(String propertyName);
}
