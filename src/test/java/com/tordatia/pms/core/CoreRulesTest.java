/*
 * Tests the core rules that need no server: lead lists to and from header text, permission bitmaps
 * and their per-patient map, and the binary parameters of an ECG-started event.
 */
package com.tordatia.pms.core;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

public class CoreRulesTest {

	@Test
	public void testEcgLeadJoinAndSplit() {
		String joined = EcgLead.join(Arrays.asList(EcgLead.III, EcgLead.I, EcgLead.aVF));
		Assert.assertEquals("III,I,aVF", joined);
		// split gives back the order join was given, III before I, not declaration order.
		Assert.assertEquals(Arrays.asList(EcgLead.III, EcgLead.I, EcgLead.aVF), EcgLead.split(joined));
		Assert.assertEquals(12, EcgLead.count());
	}

	@Test(expected = IllegalArgumentException.class)
	public void testEcgLeadSplitRefusesUnknownLead() {
		// X is no lead name, so valueOf inside split throws.
		EcgLead.split("I,X");
	}

	@Test
	public void testPermissionSetAndUnset() {
		// set returns a new bitmap rather than changing one; starting from 0, only the bits set
		// here are on.
		long bitmap = Permission.set(0, Permission.ECG_QUERY);
		bitmap = Permission.set(bitmap, Permission.GENERAL);
		Assert.assertTrue(Permission.isSet(bitmap, Permission.ECG_QUERY));
		Assert.assertTrue(Permission.isSet(bitmap, Permission.GENERAL));
		Assert.assertFalse(Permission.isSet(bitmap, Permission.HEART_RATE_QUERY));
		// unset clears GENERAL alone; ECG_QUERY stays set.
		bitmap = Permission.unset(bitmap, Permission.GENERAL);
		Assert.assertFalse(Permission.isSet(bitmap, Permission.GENERAL));
		Assert.assertTrue(Permission.isSet(bitmap, Permission.ECG_QUERY));
	}

	@Test
	public void testPatientPermissionIsPerPatientUnlessGeneral() {
		Map<Integer, Long> permissions = new HashMap<Integer, Long>();
		Permission.setPatientPermission(permissions, 123, Permission.ECG_REALTIME_QUERY);
		Assert.assertTrue(Permission.isPatientPermissionSet(permissions, 123, Permission.ECG_REALTIME_QUERY));
		Assert.assertFalse(Permission.isPatientPermissionSet(permissions, 124, Permission.ECG_REALTIME_QUERY));
		Assert.assertFalse(Permission.isGeneralPermissionSet(permissions, Permission.ECG_REALTIME_QUERY));

		Permission.setGeneralPermission(permissions, Permission.ECG_QUERY);
		// A general permission counts for every patient, including 124, which has no entry of its
		// own.
		Assert.assertTrue(Permission.isPatientPermissionSet(permissions, 124, Permission.ECG_QUERY));
		// It is stored under key 0 as the same bitmap that set(0, ECG_QUERY) makes.
		Assert.assertEquals(Long.valueOf(Permission.set(0, Permission.ECG_QUERY)), permissions.get(0));
	}

	@Test
	public void testPatientPermissionRefusesGeneralKey() {
		Map<Integer, Long> permissions = new HashMap<Integer, Long>();
		try {
			// 0 is the general key, so it is refused as a patient ID; -1 is refused as well.
			Permission.isPatientPermissionSet(permissions, 0, Permission.ECG_QUERY);
			Assert.fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			Permission.setPatientPermission(permissions, -1, Permission.ECG_QUERY);
			Assert.fail();
		} catch (IllegalArgumentException expected) {
		}
		// The refused calls left the map unchanged.
		Assert.assertTrue(permissions.isEmpty());
	}

	@Test
	public void testEcgStartedEventParameters() {
		PatientEcgStartedEvent event = new PatientEcgStartedEvent();
		event.setNumChannels(3);
		event.setSamplingRate(250);
		event.setAmplification(-2);
		ByteBuffer encoded = event.encodeParameters();
		// The three parameters are encoded into 12 bytes.
		Assert.assertEquals(12, encoded.remaining());

		PatientEcgStartedEvent decoded = new PatientEcgStartedEvent();
		decoded.decodeParameters(encoded);
		// A new PatientEcgStartedEvent reports ECG_STARTED without its type being set.
		Assert.assertEquals(PatientEvent.Type.ECG_STARTED, decoded.getType());
		Assert.assertEquals(3, decoded.getNumChannels());
		Assert.assertEquals(250, decoded.getSamplingRate());
		// -2 comes back intact, so amplification keeps its sign.
		Assert.assertEquals(-2, decoded.getAmplification());
		// decodeParameters reads from the very buffer encodeParameters returned and advances it,
		// so nothing remains.
		Assert.assertEquals(0, encoded.remaining());
	}

	@Test(expected = IllegalArgumentException.class)
	public void testEcgStartedEventRefusesShortBuffer() {
		// 11 bytes is one short of the 12 that encodeParameters writes, and is refused.
		new PatientEcgStartedEvent().decodeParameters(ByteBuffer.allocate(11));
	}
}
