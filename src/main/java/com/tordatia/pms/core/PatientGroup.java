/*
 * Pairs one patient ID with one group ID, typed to match Patient's Integer ID and Group's Long ID.
 */
package com.tordatia.pms.core;

/**
 * Ties a patient to a group.
 */
public class PatientGroup {

	private Integer patientId;
	private Long groupId;

	public Integer getPatientId() {
		return patientId;
	}

	public void setPatientId(Integer patientId) {
		this.patientId = patientId;
	}

	public Long getGroupId() {
		return groupId;
	}

	public void setGroupId(Long groupId) {
		this.groupId = groupId;
	}
}
