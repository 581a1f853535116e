// Stand-in for the Facebook SDK 3.x GraphUser (com.facebook.model): a Graph API user.
package com.facebook.model;

/**
 * The SDK's GraphUser also has first and last name, link and more.
 */
public interface GraphUser extends GraphObject {
	String getId();

	String getName();
}
