/*
 * Unchecked exception carrying a message and optional cause; RealTimeEcgResponse.next declares it
 * among the errors it may raise.
 */
package com.tordatia.pms.client.data;

public class TooManyRetriesException extends RuntimeException {
	
	private static final long serialVersionUID = 5070522070853562106L;

	public TooManyRetriesException(String message, Throwable t) {
		super(message, t);
	}
	
	public TooManyRetriesException(String message) {
		super(message);
	}
}
