/*
 * Tests live ECG against a stub server started once for the class. Each test starts a player
 * thread that streams a CSV from StoredEcgTest.writeCsv on its own device, then reads through a
 * fresh admin client while or after it plays. Samples are 20 ms apart, so 300 play for about 6 s,
 * 100 for 2 s and 50 for 1 s.
 */
package com.tordatia.pms.client;

import com.tordatia.pms.client.data.NoDataForPatientException;
import com.tordatia.pms.client.data.RealTimeEcgRequest;
import com.tordatia.pms.client.data.RealTimeEcgRequestBuilder;
import com.tordatia.pms.client.data.RealTimeEcgResponse;
import com.tordatia.pms.client.data.TooManyRetriesException;
import com.tordatia.pms.core.Device;
import com.tordatia.pms.core.EcgLead;
import com.tordatia.pms.core.Patient;
import com.tordatia.pms.core.PatientEvent;
import com.tordatia.pms.stub.StubServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Live ECG from device stand-ins that play files of the tests' own.
 */
public class RealTimeEcgTest {

	private static StubServer server;
	private DataClient client;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@Before
	public void setUp() {
		client = DataClientBuilder.newBuilder().withCredentials("admin", "admin").build();
	}

	@After
	public void tearDown() {
		client.close();
	}

	/** Plays count samples 20 ms apart on the device. */
	private static Thread play(String deviceId, int count) throws Exception {
		// Timestamps start at 1000000 ms; the player thread is returned so a test can check that
		// it finished, or join it.
		return server.play(deviceId, StoredEcgTest.writeCsv(1000000, count, 20));
	}

	@Test
	public void testRealTimeEcgRetrieveTestPrintsUntilTheStreamStops() throws Exception {
		Thread player = play("HEK07BB15040001A", 300);
		String printed = StoredEcgTest.runProgram(() -> RealTimeEcgRetrieveTest.main(new String[] { "localhost" }));
		// The player has finished by the time main returns, so the program ran until the stream
		// stopped.
		Assert.assertFalse(player.isAlive());
		Assert.assertTrue(printed, printed.contains("id=123, name=John Carter"));
		// HeartRate=399 is 100 + 299, the rate of the last sample, index 299.
		Assert.assertTrue(printed.contains("HeartRate=399, Pose=0, BatteryRemaining=100, SignalStrength=4, Connectivity=7, Fidelity=0"));
		// Sample 299 gives I = 299, II = -3 × 299 = -897 and III = 1000 + 299 = 1299.
		Assert.assertTrue(printed.contains(": 299 -897 1299 \n"));
	}

	@Test
	public void testLiveStreamGivesTheFileInOrderThenRunsOutOfRetries() throws Exception {
		Thread player = play("HEK07BB15040002B", 100);
		Thread.sleep(300);
		RealTimeEcgRequestBuilder builder = client.realTimeEcg().withPatientId(124).addLeads(EcgLead.II, EcgLead.I)
				.withRetryInterval(20).withRetryTimeout(400);
		RealTimeEcgRequest request = builder.build();
		// What the builder is given after build() is not the request's.
		builder.addLead(EcgLead.III).withRetryTimeout(0);
		RealTimeEcgResponse response = request.get();
		Assert.assertEquals(Arrays.asList(EcgLead.II, EcgLead.I), response.getLeads());
		Assert.assertEquals(7, response.getConnectivity());
		List<Integer> leadI = new ArrayList<Integer>();
		try {
			while (true) {
				Assert.assertEquals(124, response.getPatientId());
				try (DataInputStream data = response.getDataInputStream()) {
					while (true) {
						// Each sample gives II then I, the requested order; an EOFException marks
						// the end of one answer's data.
						int leadII = data.readShort();
						leadI.add((int) data.readShort());
						Assert.assertEquals(-3 * leadI.get(leadI.size() - 1), leadII);
					}
				} catch (EOFException endOfAnswer) {
				}
				response.close();
				// The outer loop leaves only through TooManyRetriesException, expected once the
				// stream has stopped and the 20 ms retries have run past the 400 ms timeout.
				response = response.next();
			}
		} catch (TooManyRetriesException expected) {
		}
		Assert.assertFalse(player.isAlive());
		// The last value is 99, the final of 100 samples, and each value is one more than the one
		// before, so no sample was lost or repeated across answers.
		Assert.assertEquals(Integer.valueOf(99), leadI.get(leadI.size() - 1));
		for (int i = 1; i < leadI.size(); i++) {
			Assert.assertEquals(leadI.get(i - 1) + 1, (int) leadI.get(i));
		}
	}

	@Test
	public void testOnlineListsWhilePlayingAndAfter() throws Exception {
		long before = System.currentTimeMillis();
		Thread player = play("HEK07BB15040003C", 50);
		// At 200 ms the 50-sample stream, about 1 s long, is still playing.
		Thread.sleep(200);
		Assert.assertTrue(hasPatient(client.getPatientsWithRealTimeEcg(), 125));
		Assert.assertTrue(hasDevice(client.getOnlineDevices(), "HEK07BB15040003C"));
		Assert.assertTrue(hasDevice(client.seachGroupOnlinePatients(Arrays.asList(124, 125)), "HEK07BB15040003C"));
		// Patient 40063 has nothing streaming, so its group lookup gives an empty list.
		Assert.assertEquals(Collections.emptyList(), client.seachGroupOnlinePatients(Arrays.asList(40063)));

		player.join();
		Assert.assertFalse(hasPatient(client.getPatientsWithRealTimeEcg(), 125));
		Assert.assertFalse(hasDevice(client.getOnlineDevices(), "HEK07BB15040003C"));
		try {
			client.realTimeEcg().withPatientId(125).addLead(EcgLead.I).build().get();
			Assert.fail();
		} catch (NoDataForPatientException expected) {
		}
		// The window runs from just before play() to now, so it holds exactly this stream's start
		// and stop.
		List<PatientEvent> events = client.getPatientEvents(125, new Date(before), new Date());
		Assert.assertEquals(2, events.size());
		Assert.assertEquals(PatientEvent.Type.ECG_STARTED, events.get(0).getType());
		Assert.assertEquals(PatientEvent.Type.ECG_STOPPED, events.get(1).getType());
		Assert.assertEquals("HEK07BB15040003C", events.get(1).getDeivceId());
	}

	private static boolean hasPatient(List<Patient> patients, int id) {
		for (Patient patient : patients) {
			// getId() is unboxed for the comparison, so IDs compare by value.
			if (patient.getId() == id) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasDevice(List<Device> devices, String id) {
		for (Device device : devices) {
			if (device.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}
}
