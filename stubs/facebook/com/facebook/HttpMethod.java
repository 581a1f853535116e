// Stand-in for the Facebook SDK 3.x HttpMethod (com.facebook).
package com.facebook;

/**
 * The SDK's enum also has DELETE.
 */
public enum HttpMethod {
	GET,
	POST
}
