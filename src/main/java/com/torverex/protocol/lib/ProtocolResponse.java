package com.torverex.protocol.lib;

import org.apache.http.HttpResponse;

/**
 * Response object for Protocol when a request is made
 */
public abstract class ProtocolResponse {
	
	/**
	 * Returns an HTTP Response to the callback handler
	 * Response can be handled to get data from the HTTP Response
	 * 
	 * @param response the HTTP Response
	 * @param responseCode the HTTP status code
	 * @param responseMessage a String of the response body
	 */
	public abstract void handleResponse(HttpResponse response, int responseCode, String responseMessage);

}
