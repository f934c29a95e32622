/*
 * Runs DataClient calls end to end against a stub server started once for the class; each test
 * gets a fresh admin client over HTTPS to localhost, which tearDown closes. Tests add patients,
 * groups, devices and users to the same server, so assertions are written to hold whatever else
 * has been added and in whatever order the tests run.
 */
package com.tordatia.pms.client;

import com.tordatia.pms.core.Annotation;
import com.tordatia.pms.core.Device;
import com.tordatia.pms.core.Group;
import com.tordatia.pms.core.Patient;
import com.tordatia.pms.core.PatientEcgAnnottedEvent;
import com.tordatia.pms.core.PatientEvent;
import com.tordatia.pms.core.PatientGroup;
import com.tordatia.pms.core.Permission;
import com.tordatia.pms.core.User;
import com.tordatia.pms.pojo.ResponseRegisterUser;
import com.tordatia.pms.stub.StubServer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DataClient's calls as a caller makes them, against the server stand-in.
 */
public class ServerCallsTest {

	private DataClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		// The returned server is not kept; the tests only need it listening.
		StubServer.start();
	}

	@Before
	public void setUp() {
		client = DataClientBuilder.newBuilder().withServerHostname("localhost").withCredentials("admin", "admin").build();
	}

	@After
	public void tearDown() {
		client.close();
	}

	@Test
	public void testMainConfiguresDevice() throws Exception {
		// Main runs as a program; the device it configured is then read back through this test's
		// own client.
		Main.main(new String[] { "localhost" });
		Device device = client.getDeviceById("HEK07BB15040063M");
		Assert.assertEquals(Integer.valueOf(40063), device.getPatientId());
		Assert.assertEquals(Device.Mode.ECG_NORMAL, device.getMode());
		Assert.assertEquals(Device.DataType.ECG_8CH, device.getDataType());
	}

	@Test
	public void testLogIn() throws Exception {
		User user = client.logIn();
		Assert.assertEquals("admin", user.getId());
		// SUPERUSER is a general bit of its own; it does not make ECG_REALTIME_QUERY count for
		// patient 124.
		Assert.assertTrue(Permission.isGeneralPermissionSet(user.getPermissions(), Permission.SUPERUSER));
		Assert.assertFalse(Permission.isPatientPermissionSet(user.getPermissions(), 124, Permission.ECG_REALTIME_QUERY));

		DataClient wrongPassword = DataClientBuilder.newBuilder().withCredentials("admin", "nimda").build();
		// A wrong password makes logIn return null rather than throw.
		Assert.assertNull(wrongPassword.logIn());
		wrongPassword.close();

		// A client keeps the credentials it was built with when its builder goes on to another.
		DataClientBuilder builder = DataClientBuilder.newBuilder().withCredentials("admin", "admin");
		DataClient first = builder.build();
		// Building and closing a client with other credentials must leave first still able to log
		// in as admin.
		builder.withCredentials("admin", "nimda").build().close();
		Assert.assertEquals("admin", first.logIn().getId());
		first.close();
	}

	@Test
	public void testHttpsRefusesAHostTheCertificateDoesNotName() throws Exception {
		// 127.0.0.2 reaches the stand-in too, but its certificate names only localhost and 127.0.0.1.
		DataClient otherHost = DataClientBuilder.newBuilder().withServerHostname("127.0.0.2")
				.withCredentials("admin", "admin").build();
		try {
			// A host the certificate does not name must fail as an IOException; finally closes the
			// client even when Assert.fail throws.
			otherHost.logIn();
			Assert.fail("logged in to a host that the certificate does not name");
		} catch (IOException expected) {
		} finally {
			otherHost.close();
		}
	}

	@Test
	public void testHttpAndClosedClient() throws Exception {
		DataClient httpClient = DataClientBuilder.newBuilder().disableHttps().build();
		// With HTTPS off and no credentials, reads such as getPatientById still succeed, while
		// logIn returns null.
		Assert.assertEquals("John Carter", httpClient.getPatientById(123).getName());
		Assert.assertNull(httpClient.logIn());
		httpClient.close();
		try {
			// Any call after close() throws IllegalStateException.
			httpClient.getAllPatients();
			Assert.fail();
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void testPatientsInRegistrationOrder() throws Exception {
		List<Patient> patients = client.getAllPatients();
		Assert.assertEquals(Integer.valueOf(123), patients.get(0).getId());
		Assert.assertEquals("FEMALE", patients.get(1).getGender());
		// At least 4 rather than an exact count, because other tests add patients to the same
		// server.
		Assert.assertTrue(patients.size() >= 4);
	}

	@Test
	public void testDevices() throws Exception {
		// An unknown device ID gives null rather than an exception.
		Assert.assertNull(client.getDeviceById("NO-SUCH-DEVICE"));
		Device device = new Device();
		device.setId("TEST-DEVICE-1");
		device.setPatientId(124);
		device.setMode(Device.Mode.ECG_NORMAL);
		client.configureDevice(device);
		Assert.assertEquals(Integer.valueOf(124), client.getDeviceById("TEST-DEVICE-1").getPatientId());

		device.setPatientId(125);
		// configureDevicePatient returns the reply as text, here JSON echoing the new patient ID
		// 125.
		Assert.assertTrue(client.configureDevicePatient(device).contains("\"patientId\":125"));
		Assert.assertEquals(Integer.valueOf(125), client.getDeviceById("TEST-DEVICE-1").getPatientId());
		boolean listed = false;
		for (Device each : client.getAllDevices()) {
			// The |= keeps scanning the whole list; one match sets listed for good.
			listed |= each.getId().equals("TEST-DEVICE-1");
		}
		Assert.assertTrue(listed);
	}

	@Test
	public void testAnnotation() throws Exception {
		// The time carries 123 ms, so the equality check below also shows that milliseconds
		// survive the round trip.
		Date time = new Date(1700000000123L);
		Annotation annotation = new Annotation();
		annotation.setPatientId(124);
		annotation.setDateTime(time);
		annotation.setType(Annotation.Type.ECG);
		annotation.setCreatorId("admin");
		annotation.setDescription("ST elevation");
		annotation.setData(ByteBuffer.wrap("audio".getBytes(StandardCharsets.UTF_8)));
		client.postAnnotation(annotation);

		// The annotation is fetched back by patient and by the exact time it was posted with.
		Annotation stored = client.getAnnotation(124, time);
		Assert.assertEquals("ST elevation", stored.getDescription());
		Assert.assertEquals("admin", stored.getCreatorId());
		Assert.assertEquals(time, stored.getDateTime());
	}

	@Test
	public void testAnnotateEvents() throws Exception {
		Date time = new Date(1600000000000L);
		Assert.assertTrue(client.savePatientEcgAnnotateEvent(125, "HEK07BB15040002B", time));

		// A window of one millisecond either side of the saved time finds that event and only it.
		List<PatientEcgAnnottedEvent> found = client.findPatientEcgAnnotateEvent(125, new Date(time.getTime() - 1),
				new Date(time.getTime() + 1));
		Assert.assertEquals(1, found.size());
		Assert.assertEquals("HEK07BB15040002B", found.get(0).getDeivceId());
		Assert.assertEquals(time, found.get(0).getDateTime());

		// A window whose start and end are both the event time still returns it, so both bounds
		// include their instant; the window 1 to 9 ms later is empty.
		List<PatientEvent> events = client.getPatientEvents(125, time, time);
		Assert.assertEquals(1, events.size());
		Assert.assertEquals(PatientEvent.Type.ECG_ANNOTATED, events.get(0).getType());
		Assert.assertTrue(client.getPatientEvents(125, new Date(time.getTime() + 1), new Date(time.getTime() + 9)).isEmpty());
	}

	@Test
	public void testRegistUser() throws Exception {
		User user = new User();
		user.setId("nurse");
		user.setPassword("secret");
		// The permission is set in the user's own map before registering, so it is sent with the
		// user.
		Permission.setPatientPermission(user.getPermissions(), 124, Permission.ECG_QUERY);
		ResponseRegisterUser response = client.registUser(user);
		Assert.assertTrue(response.isRegistered());

		DataClient nurse = DataClientBuilder.newBuilder().withCredentials("nurse", "secret").build();
		User loggedIn = nurse.logIn();
		nurse.close();
		// The user returned by logIn carries the per-patient bit set before registering, so the
		// server stored it.
		Assert.assertTrue(Permission.isPatientPermissionSet(loggedIn.getPermissions(), 124, Permission.ECG_QUERY));

		response = client.registUser(user);
		// Registering the same ID again is refused by the response, with a message naming the
		// user, not by an exception.
		Assert.assertFalse(response.isRegistered());
		Assert.assertTrue(response.getMessage().contains("nurse"));
	}

	@Test
	public void testGroups() throws Exception {
		Group group = new Group();
		group.setName("Ward A");
		Group added = client.addGroup(group);
		// addGroup returns the group with an ID filled in; that ID is used for the later calls.
		Assert.assertNotNull(added.getId());

		added.setName("Ward B");
		Assert.assertEquals("Ward B", client.modifyGroup(added).getName());
		Assert.assertTrue(containsGroup(client.getAllGroups(), added.getId(), "Ward B"));

		client.deleteGroup(added);
		Assert.assertFalse(containsGroup(client.getAllGroups(), added.getId(), "Ward B"));
	}

	private static boolean containsGroup(List<Group> groups, Long id, String name) {
		for (Group group : groups) {
			// Both ID and name must match, so a group still listed under its old name would not
			// count.
			if (group.getId().equals(id) && group.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void testPatientsInGroups() throws Exception {
		Patient patient = new Patient();
		patient.setName("Eva Lind");
		patient.setGender("FEMALE");
		Patient added = client.addPatient(patient);
		Assert.assertNotNull(client.getPatientById(added.getId()));

		added.setName("Eva Lind-Ek");
		client.modifyPatient(added);
		Patient query = new Patient();
		query.setName("Eva Lind-Ek");
		// The query carries only a name; a single result with the added ID shows the rename was
		// stored.
		List<Patient> found = client.searchPatient(query);
		Assert.assertEquals(1, found.size());
		Assert.assertEquals(added.getId(), found.get(0).getId());

		Group group = new Group();
		group.setName("Cardiology");
		Group ward = client.addGroup(group);
		PatientGroup member = new PatientGroup();
		member.setPatientId(added.getId());
		member.setGroupId(ward.getId());
		client.addPatientGroup(member);
		Assert.assertEquals(added.getId(), client.seachGroupPatients(ward.getId()).get(0).getId());
		client.deletePatientGroup(member);
		// With the membership removed, the group lists no patients, as an empty list.
		Assert.assertEquals(Collections.emptyList(), client.seachGroupPatients(ward.getId()));
	}

	@Test
	public void testIsConnectAndInfo() throws Exception {
		Assert.assertTrue(client.isConnect());
		Patient patient = new Patient();
		patient.setName("Info Count");
		// upload() returns the server's summary text, which includes the patient count.
		String before = client.upload();
		client.addPatient(patient);
		String after = client.upload();
		// The count comes from getAllPatients() after the second upload(), with no patient added
		// between them, so the two agree.
		Assert.assertTrue(after.contains("patients=" + client.getAllPatients().size()));
		Assert.assertNotEquals(before, after);
	}
}
