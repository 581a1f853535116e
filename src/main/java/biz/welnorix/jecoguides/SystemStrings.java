/*
 * Holds the single URL scheme constant that the network configurations and URL builders share.
 */
package biz.welnorix.jecoguides;

/**
 * Constants shared by the URL builders. API_SCHEME is glued in front of "://" and also names the
 * NetworkConfig.Scheme, so it must be "http" or "https" in lower case.
 */
public class SystemStrings {

	public static final String API_SCHEME = "http";

}
