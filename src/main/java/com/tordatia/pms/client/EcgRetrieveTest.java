/*
 * Command-line tool that parses a start and end timestamp and connects a DataClient to the given
 * host, or localhost if none is given. It takes the first patient the server lists and fetches ECG
 * samples for leads I, II and III over that range. get() yields a first EcgResponse. Each
 * response's data stream is read until EOFException, then the response is closed and next() gives
 * the following one, until next() returns null. Every exit after the client is built closes the
 * client.
 */
package com.tordatia.pms.client;

import com.tordatia.pms.client.data.EcgRequest;
import com.tordatia.pms.client.data.EcgResponse;
import com.tordatia.pms.core.EcgLead;
import com.tordatia.pms.core.Patient;

import java.io.DataInputStream;
import java.io.EOFException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class EcgRetrieveTest {

	/**
	 * Both arguments must match this pattern, including milliseconds and a numeric zone offset,
	 * e.g. 2014-01-01 00:00:00.000+0000; the same format prints timestamps.
	 */
	private static final DateFormat	dateFormat	= new SimpleDateFormat(
														"yyyy-MM-dd HH:mm:ss.SSSZ");

	public static void main(String[] args) {
		// Fewer than two arguments ends the process with status 1; the hostname is optional.
		if (args.length < 2) {
			System.err
					.println("Usage: EcgRetrieveTest <start> <end> [<hostname>]");
			System.exit(1);
		}
		// This array fixes both the leads requested and how many values make up one printed data
		// point below.
		EcgLead[] leads = new EcgLead[] { EcgLead.I, EcgLead.II, EcgLead.III };
		Date startTimestamp = null;
		Date endTimestamp = null;
		try {
			startTimestamp = dateFormat.parse(args[0]);
			endTimestamp = dateFormat.parse(args[1]);
		} catch (ParseException e) {
			// A malformed timestamp prints the stack trace and returns before any connection is
			// made.
			e.printStackTrace();
			return;
		}
		String hostname = args.length > 2 ? args[2] : "localhost";
		DataClient client = DataClientBuilder.newBuilder()
				.withServerHostname(hostname).withCredentials("admin", "admin")
				.build();
		List<Patient> patients = null;
		try {
			patients = client.getAllPatients();
		} catch (Exception e) {
			client.close();
			e.printStackTrace();
			return;
		}
		System.out.printf("Found %d registered patient(s)\n", patients.size());
		if (patients.isEmpty()) {
			client.close();
			return;
		}
		// Only the first patient in the returned list is queried.
		Patient patient = patients.get(0);
		System.out.printf("ECG data for the following patient between %s and "
				+ "%s will be retrieved:\n", dateFormat.format(startTimestamp),
				dateFormat.format(endTimestamp));
		System.out.printf("id=%d, name=%s, gender=%s\n", patient.getId(),
				patient.getName(), patient.getGender());
		System.out.println();
		try {
			// Pauses three seconds after printing the patient details and before sending the
			// request; an interrupt just cuts the pause short.
			Thread.sleep(3000);
		} catch (InterruptedException e) { /* Ignore */
		}
		EcgRequest request = client.ecg().withPatientId(patient.getId())
				.addLeads(leads).withStartTimestamp(startTimestamp)
				.withEndTimestamp(endTimestamp).build();
		EcgResponse response = null;
		try {
			response = request.get();
			do {
				System.out.printf("Leads=%s\n", response.getLeads());
				System.out
						.printf("StartTimestamp=%s, EndTimestamp=%s\n",
								dateFormat.format(response.getStartTimestamp()),
								dateFormat.format(response.getEndTimestamp()));
				DataInputStream dataIn = null;
				try {
					dataIn = response.getDataInputStream();
					int dataPointNumber = 1;
					// Each data point is one signed 16-bit value per lead, in the order of leads,
					// so three leads take six bytes per line. The loop ends only when readShort
					// throws EOFException.
					while (true) {
						System.out.printf("%3d: ", dataPointNumber++);
						for (int i = 0; i < leads.length; i++) {
							int leadValue = dataIn.readShort();
							System.out.printf("%d ", leadValue);
						}
						System.out.println();
					}
				} catch (EOFException e) {
					System.out.println();
					response.close();
					// The finished response is closed before next() is asked for the following
					// one. A null ends the outer loop, leaving the final block nothing to close.
					response = response.next();
				} finally {
					if (dataIn != null) {
						dataIn.close();
					}
				}
			} while (response != null);
		} catch (Exception e) {
			// Any other failure, such as a non-EOF IOException mid-stream, ends retrieval; the
			// final block still closes the current response and the client.
			e.printStackTrace();
		} finally {
			if (response != null) {
				response.close();
			}
			client.close();
		}
	}
}
