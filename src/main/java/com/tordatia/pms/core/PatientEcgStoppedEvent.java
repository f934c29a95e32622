/*
 * Patient event with no extra fields whose constructor sets its type to ECG_STOPPED.
 */
package com.tordatia.pms.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class PatientEcgStoppedEvent extends PatientEvent {

	public PatientEcgStoppedEvent() {
		setType(Type.ECG_STOPPED);
	}
}
