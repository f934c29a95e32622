/*
 * Holds one annotation on a patient: the patient ID, a timestamp, a type, its creator, a text
 * description and a byte payload. With FIELD access, JAXB reads and writes the private fields
 * themselves, so the getters and setters do not decide what goes into the XML.
 */
package com.tordatia.pms.core;

import java.nio.ByteBuffer;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The data travels base64-encoded in the XML.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Annotation {

	public static enum Type {
		ECG
	}

	private Integer patientId;
	private Date dateTime;
	private Type type;
	private String creatorId;
	private String description;
	private byte[] data;

	public Integer getPatientId() {
		return patientId;
	}

	public void setPatientId(Integer patientId) {
		this.patientId = patientId;
	}

	public Date getDateTime() {
		return dateTime;
	}

	public void setDateTime(Date dateTime) {
		this.dateTime = dateTime;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Copies the remaining bytes; the buffer's position is left unchanged.
	 */
	public void setData(ByteBuffer data) {
		// The array is sized from remaining() before anything is read, so the get() below fills it
		// exactly; an empty buffer gives a zero-length array. Reading through duplicate() gives
		// get() a separate position to advance.
		this.data = new byte[data.remaining()];
		data.duplicate().get(this.data);
	}
}
