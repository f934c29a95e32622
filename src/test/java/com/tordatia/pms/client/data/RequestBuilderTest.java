/*
 * Checks that the ECG, heart-rate and live-ECG builders refuse incomplete requests with
 * IllegalArgumentException and an exact message. The client has HTTPS off and no credentials,
 * which is enough because only the builder calls and build() run.
 */
package com.tordatia.pms.client.data;

import com.tordatia.pms.client.DataClient;
import com.tordatia.pms.client.DataClientBuilder;
import com.tordatia.pms.core.EcgLead;

import java.util.Date;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The builders' checks; nothing here reaches a server.
 */
public class RequestBuilderTest {

	private DataClient client;

	@Before
	public void setUp() {
		client = DataClientBuilder.newBuilder().disableHttps().build();
	}

	@After
	public void tearDown() {
		client.close();
	}

	private static void assertRefused(String message, Runnable build) {
		try {
			build.run();
			// Assert.fail throws an AssertionError, which the IllegalArgumentException catch does
			// not catch.
			Assert.fail("build() accepted an incomplete request");
		} catch (IllegalArgumentException e) {
			// The message must match exactly, so rewording a builder's message breaks these
			// checks.
			Assert.assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void testEcgBuildRefusesMissingFields() {
		Date now = new Date();
		// Each case leaves out one field and sets the rest, so the message must name the one that
		// is missing.
		assertRefused("Patient ID must not be null",
				() -> client.ecg().addLead(EcgLead.I).withStartTimestamp(now).withEndTimestamp(now).build());
		assertRefused("Leads must not be empty",
				() -> client.ecg().withPatientId(1).withStartTimestamp(now).withEndTimestamp(now).build());
		assertRefused("Start timestamp must not be null",
				() -> client.ecg().withPatientId(1).addLead(EcgLead.I).withEndTimestamp(now).build());
		assertRefused("End timestamp must not be null",
				() -> client.ecg().withPatientId(1).addLead(EcgLead.I).withStartTimestamp(now).build());
		// addAllLeads satisfies the lead check, and equal start and end timestamps are accepted.
		Assert.assertNotNull(client.ecg().withPatientId(1).addAllLeads().withStartTimestamp(now)
				.withEndTimestamp(now).build());
	}

	@Test
	public void testHeartRateBuildRefusesMissingFieldsAndNegativeInterval() {
		Date now = new Date();
		assertRefused("Patient ID must not be null",
				() -> client.heartRates().withStartTimestamp(now).withEndTimestamp(now).build());
		assertRefused("Start timestamp must not be null",
				() -> client.heartRates().withPatientId(1).withEndTimestamp(now).build());
		// withInterval itself refuses the negative value; build() is never reached.
		assertRefused("Interval must not be negative",
				() -> client.heartRates().withPatientId(1).withInterval(-1));
		Assert.assertNotNull(client.heartRates().withPatientId(1).withStartTimestamp(now)
				.withEndTimestamp(now).withInterval(0).build());
	}

	@Test
	public void testRealTimeEcgBuildRefusesMissingFields() {
		// Live requests need only a patient and leads; no timestamps are set.
		assertRefused("Patient ID must not be null", () -> client.realTimeEcg().addLead(EcgLead.I).build());
		assertRefused("Leads must not be empty", () -> client.realTimeEcg().withPatientId(1).build());
	}

	@Test
	public void testAddLeadsRefusesNullLead() {
		try {
			// A null lead is refused with NullPointerException as it is added, before build().
			client.ecg().addLeads(EcgLead.I, null);
			Assert.fail();
		} catch (NullPointerException expected) {
		}
	}
}
