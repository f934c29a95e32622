/*
 * Holds one device's configuration: the patient it is tied to, its mode, body position and data
 * type. JAXB binds the private fields directly, and each enum has a single constant, so that
 * constant is the only non-null value each of those fields can hold.
 */
package com.tordatia.pms.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Device {

	public static enum Mode {
		ECG_NORMAL
	}

	public static enum Position {
		CHEST
	}

	public static enum DataType {
		ECG_8CH
	}

	private String id;
	private Integer patientId;
	private Mode mode;
	private Position position;
	private DataType dataType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Integer getPatientId() {
		return patientId;
	}

	public void setPatientId(Integer patientId) {
		this.patientId = patientId;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public Position getPosition() {
		return position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}
}
