/*
 * Unchecked exception carrying the HTTP response a data server request failed with, so callers can
 * inspect it through getServerResponse.
 */
package com.tordatia.pms.client;

import javax.ws.rs.core.Response;

public class ServerProcessingException extends RuntimeException {

	private static final long	serialVersionUID	= 2713852881220459931L;

	private final Response	serverResponse;

	public ServerProcessingException(Response serverResponse, String message, Throwable t) {
		// serverResponse must be non-null because getStatusInfo is called while building the
		// message. The status info is appended after a fixed suffix and a newline.
		super(message + ". Server response:\n" + serverResponse.getStatusInfo(), t);
		this.serverResponse = serverResponse;
	}
	
	public ServerProcessingException(Response serverResponse, String message) {
		this(serverResponse, message, null);
	}
	
	public ServerProcessingException(Response serverResponse) {
		// Supplies a generic message when the caller has no detail; the cause stays null.
		this(serverResponse, "The data server failed to process the request");
	}

	public Response getServerResponse() {
		return serverResponse;
	}
}
