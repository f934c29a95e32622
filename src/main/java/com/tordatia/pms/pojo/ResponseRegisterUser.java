/*
 * Pairs the registration outcome with a message; registered defaults to false, so a response
 * nothing was set on reads as not registered.
 */
package com.tordatia.pms.pojo;

/**
 * Whether a user was registered and, if not, why.
 */
public class ResponseRegisterUser {

	private boolean registered;
	private String message;

	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
