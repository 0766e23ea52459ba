/*
 * Holds a shared log tag and an enum of HTTP request kinds.
 */
package com.torverex.protocol.lib.helpers;

public class ProtocolConstants {

	public static final String 	LOG_TAG = "Protocol";
	
	public enum HttpMethod {
		HTTP_GET,
		HTTP_POST,
		HTTP_PUT,
		HTTP_DELETE,
		HTTP_POST_FILE
	};
}
