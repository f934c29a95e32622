/*
 * Base event recording which patient and device it concerns, when it happened and its type, bound
 * by JAXB through its fields. Subclasses set the type in their constructors through the protected
 * setter, so the type is fixed by the class chosen. The Type enum maps each constant to the class
 * declared for it, with several types using PatientEvent itself. encodeParameters and
 * decodeParameters are the hooks subclasses override to carry type-specific values as bytes.
 */
package com.tordatia.pms.core;

import java.nio.ByteBuffer;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PatientEvent {

	
	public static enum Type {
		POSE_CHANGED(PatientEvent.class),
		ABNORMAL_HEART_RATE_DETECTED(PatientEvent.class),
		EMERGENCY_CALL_RECEIVED(PatientEmergencyCallReceivedEvent.class),
		ECG_STARTED(PatientEcgStartedEvent.class),
		ECG_STOPPED(PatientEcgStoppedEvent.class),
		ECG_CONNECTIVITY_CHANGED(PatientEvent.class),
		ECG_FIDELITY_CHANGED(PatientEvent.class),
		ECG_ANNOTATED(PatientEvent.class);
		
		/**
		 * Types with no extra data map to PatientEvent; ECG_STARTED, ECG_STOPPED and
		 * EMERGENCY_CALL_RECEIVED map to their own subclasses.
		 */
		private final Class<? extends PatientEvent> subclass;
		
		Type(Class<? extends PatientEvent> subclass) {
			this.subclass = subclass;
		}
		
		public Class<? extends PatientEvent> getSubclass() {
			return subclass;
		}
	}
	
	private Integer patientId;
	private String deivceId;
	private Date dateTime;
	private Type type;
	
	protected PatientEvent() {
	}
	
	public Integer getPatientId() {
		return patientId;
	}

	public void setPatientId(Integer patientId) {
		this.patientId = patientId;
	}

	public String getDeivceId() {
		return deivceId;
	}

	public void setDeivceId(String deivceId) {
		this.deivceId = deivceId;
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

	protected void setType(Type type) {
		this.type = type;
	}
	
	
	/**
	 * The base class has no parameters and returns null rather than an empty buffer.
	 */
	public ByteBuffer encodeParameters() {
		return null;
	}
	
	/**
	 * Reads nothing, leaving the buffer position unchanged.
	 */
	public void decodeParameters(ByteBuffer buffer) {
		
	}
	
}
