/*
 * Patient event whose constructor fixes its type to ECG_ANNOTATED; JAXB binds its fields directly,
 * and the RESTEasy annotation keeps the JAXB provider away from JSON.
 */
package com.tordatia.pms.core;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.jboss.resteasy.annotations.providers.jaxb.IgnoreMediaTypes;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@IgnoreMediaTypes("application/json")
public class PatientEcgAnnottedEvent extends PatientEvent {

	public PatientEcgAnnottedEvent() {
		setType(Type.ECG_ANNOTATED);
	}
	
}
