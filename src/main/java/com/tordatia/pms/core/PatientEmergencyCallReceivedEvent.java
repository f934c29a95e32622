/*
 * Patient event whose constructor sets its type to EMERGENCY_CALL_RECEIVED.
 */
package com.tordatia.pms.core;

public class PatientEmergencyCallReceivedEvent extends PatientEvent {

	public PatientEmergencyCallReceivedEvent() {
		setType(Type.EMERGENCY_CALL_RECEIVED);
	}
	
}
