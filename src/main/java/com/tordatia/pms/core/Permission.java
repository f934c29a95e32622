/*
 * Each constant owns one bit of a 64-bit long, and a user's grants are ORed together into such a
 * bitmap. Per-user maps key bitmaps by patient id, with key 0 reserved for general grants that
 * apply to every patient. Patient checks consult key 0 first and then the patient's own entry; a
 * missing entry counts as no permissions.
 */
package com.tordatia.pms.core;

import java.util.Map;

/**
 * A bitmask implementation of permissions
 *
 */
public enum Permission {

	/**
	 * Long.MIN_VALUE is the sign bit, 1L << 63, so GENERAL takes the top bit; bits 21 to 60 are
	 * unassigned.
	 */
	GENERAL(Long.MIN_VALUE),
	SUPERUSER(1L << 62),
	ADMIN_UI_ACCESS(1L << 61),
	
	USER_CREATE_DELETE(1),
	USER_LIST(1L << 1),
	USER_UPDATE(1L << 2),
	USER_VIEW(1L << 3),
	
	PATIENT_CREATE_DELETE(1L << 4),
	PATIENT_LIST(1L << 5),
	PATIENT_UPDATE(1L << 6),
	PATIENT_VIEW(1L << 7),

	DEVICE_CREATE_DELETE(1L << 8),
	DEVICE_LIST(1L << 9),
	DEVICE_UPDATE(1L << 10),
	DEVICE_VIEW(1L << 11),
	ONLINE_DEVICE_LIST(1L << 12),
	
	PATIENT_EVENT_LIST(1L << 13),
	ECG_REALTIME_QUERY(1L << 14),
	ECG_QUERY(1L << 15),
	HEART_RATE_QUERY(1L << 16),
	
	ANNOTATION_CREATE_DELETE(1L << 17),
	ANNOTATION_LIST(1L << 18),
	ANNOTATION_UPDATE(1L << 19),
	ANNOTATION_VIEW(1L << 20);
	
	private final long bitmask;
	
	Permission(long bitmask) {
		this.bitmask = bitmask;
	}
	
	public static boolean isSet(long bitmap, Permission permission) {
		// Each mask is a single bit, so any overlap means granted; for example bitmap 5 (binary
		// 101) with USER_LIST (2) gives 0, so false.
		if ((bitmap & permission.bitmask) != 0) {
			return true;
		}
		return false;
	}
	
	public static long set(long bitmap, Permission permission) {
		return bitmap | permission.bitmask;
	}
	
	public static long unset(long bitmap, Permission permission) {
		// Clears only this bit; for example bitmap 6 minus USER_LIST (2) leaves 4.
		return bitmap & ~permission.bitmask;
	}

	private static long getPatientPermissions(Map<Integer, Long> userPermissions, int patientId) {
		Long bitmap = userPermissions.get(patientId);
		// A patient with no entry gets 0, so every check on it fails.
		return (bitmap == null ? 0 : bitmap);		
	}
	
	public static boolean isGeneralPermissionSet(Map<Integer, Long> userPermissions, Permission permission) {
		long bitmap = getPatientPermissions(userPermissions, 0);
		return isSet(bitmap, permission);
	}
	
	public static boolean isPatientPermissionSet(Map<Integer, Long> userPermissions, int patientId, Permission permission) {
		// Zero and negative ids are rejected because key 0 holds the general bitmap.
		if (patientId <= 0) {
			throw new IllegalArgumentException("patientId");
		}
		// A general grant covers every patient, so the patient entry is checked only if it is
		// missing.
		if (isGeneralPermissionSet(userPermissions, permission)) {
			return true;
		}
		long bitmap = getPatientPermissions(userPermissions, patientId);
		return isSet(bitmap, permission);
	}
	
	public static void setGeneralPermission(Map<Integer, Long> userPermissions, Permission permission) {
		long bitmap = getPatientPermissions(userPermissions, 0);
		bitmap = set(bitmap, permission);
		// Writes back into the caller's map, creating key 0 if absent, so the map must be mutable.
		userPermissions.put(0, bitmap);
	}
	
	public static void setPatientPermission(Map<Integer, Long> userPermissions, int patientId, Permission permission) {
		// Same rule as the check above: key 0 is reserved, so only positive patient ids may be
		// stored here.
		if (patientId <= 0) {
			throw new IllegalArgumentException("patientId");
		}
		long bitmap = getPatientPermissions(userPermissions, patientId);
		bitmap = set(bitmap, permission);
		userPermissions.put(patientId, bitmap);
	}
	
}
