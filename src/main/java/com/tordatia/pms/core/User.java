/*
 * Holds a user's ID, password and permission map, with JAXB binding the fields directly.
 */
package com.tordatia.pms.core;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The permissions map a patient ID, or 0 for the general ones, to a bitmask read by Permission.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class User {

	private String id;
	private String password;
	/**
	 * Starts as an empty HashMap so a new User can be filled in place through getPermissions();
	 * the getter returns this same map, so changes made through it change the user.
	 */
	private Map<Integer, Long> permissions = new HashMap<Integer, Long>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Map<Integer, Long> getPermissions() {
		return permissions;
	}

	public void setPermissions(Map<Integer, Long> permissions) {
		this.permissions = permissions;
	}
}
