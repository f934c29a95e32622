/*
 * JUnit tests that run DataClient calls against a StubServer started once for the whole class.
 * Each test gets a fresh client built with credentials but no hostname, and it is closed after the
 * test. The tests cover login permissions, patient lookup by existing and unknown id, patient
 * listing, posting an annotation and querying patient events over a date range.
 */
package com.tordatia.pms.client;

import com.tordatia.pms.core.Annotation;
import com.tordatia.pms.core.Patient;
import com.tordatia.pms.core.PatientEvent;
import com.tordatia.pms.core.Permission;
import com.tordatia.pms.core.User;
import com.tordatia.pms.stub.StubServer;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DataClientTest {

	private DataClient	client;
	
	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	
	@Before
	public void setUp() {
		// No hostname is set, so the client depends on DataClientBuilder's default host reaching
		// the stub started in startServer.
		client = DataClientBuilder.newBuilder()
				.withCredentials("admin",
						"admin")
				.build();
	}

	@After
	public void tearDown() {
		// Runs after every test, so each test's client is closed even when an assertion fails.
		client.close();
	}

	@Test
	public void testLogIn() throws Exception {
		User user = client.logIn();
		Assert.assertNotNull(user);
		// The logged-in user must hold the real-time ECG query permission for patient 123.
		Assert.assertTrue(Permission.isPatientPermissionSet(user.getPermissions(),
				123, Permission.ECG_REALTIME_QUERY));
	}

	@Test
	public void testGetExistingPatientById() throws Exception {
		Integer patientId = 123;
		Patient patient = client.getPatientById(patientId);
		// Passes only if the stub knows patient 123 and returns it with the same id.
		Assert.assertEquals(patientId, patient.getId());
	}

	@Test
	public void testGetNonExistentPatientById() throws Exception {
		// Id 0 must match no patient, and getPatientById must return null rather than throw.
		Integer patientId = 0;
		Patient patient = client.getPatientById(patientId);
		Assert.assertNull(patient);
	}

	@Test
	public void testGetAllPatients() throws Exception {
		List<Patient> patients = client.getAllPatients();
		// size() >= 0 holds for any list, so this passes whenever a non-null list comes back
		// without an exception.
		Assert.assertTrue(patients.size() >= 0);
	}

	@Test
	public void testPostAnnotation() throws Exception {
		Integer patientId = 123;
		String creatorId = "admin";
		String description = "blah blah blah";
		byte[] data = "audio data".getBytes(Charset.forName("UTF-8"));
		Annotation annotation = new Annotation();
		annotation.setPatientId(patientId);
		annotation.setDateTime(new Date());
		annotation.setType(Annotation.Type.ECG);
		annotation.setCreatorId(creatorId);
		annotation.setDescription(description);
		
		
		// The payload is the UTF-8 bytes of a short string wrapped in a ByteBuffer. The test
		// passes if postAnnotation does not throw.
		annotation.setData(ByteBuffer.wrap(data));
		
		client.postAnnotation(annotation);
	}

	@Test
	public void testGetPatientEvents() throws Exception {
		Integer patientId = 123;
		DateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss.SSSZ");
		// The range covers one calendar month in UTC and ends at the last millisecond of its final
		// day.
		Date startTimestamp = dateFormat
				.parse("2014-01-01 00:00:00.000+0000");
		Date endTimestamp = dateFormat.parse("2014-01-31 23:59:59.999+0000");
		List<PatientEvent> patientEvents = client.getPatientEvents(
				patientId, startTimestamp, endTimestamp);
		Assert.assertTrue(patientEvents.size() >= 0);
		for (PatientEvent patientEvent : patientEvents) {
			// Prints each event's patient id, formatted time and type; nothing about the events is
			// asserted.
			System.out.printf("%d %s %s\n", patientEvent.getPatientId(),
					dateFormat.format(patientEvent.getDateTime()),
					patientEvent.getType());
		}
	}
}
