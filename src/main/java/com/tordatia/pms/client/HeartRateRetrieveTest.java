/*
 * Command-line tool that parses a start and end timestamp and an optional interval, connects a
 * DataClient to localhost and takes the first patient the server lists. It then fetches that
 * patient's heart rate data over the range. As with each response in the ECG tool, the data stream
 * is drained until EOFException, the response is closed and next() supplies the following one
 * until it returns null. Every exit after the client is built closes the client.
 */
package com.tordatia.pms.client;

import com.tordatia.pms.client.data.HeartRateRequest;
import com.tordatia.pms.client.data.HeartRateResponse;
import com.tordatia.pms.core.Patient;

import java.io.DataInputStream;
import java.io.EOFException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class HeartRateRetrieveTest {

	/**
	 * Arguments must match this pattern with milliseconds and a numeric zone offset, e.g.
	 * 2014-01-01 00:00:00.000+0000.
	 */
	private static final DateFormat	dateFormat	= new SimpleDateFormat(
														"yyyy-MM-dd HH:mm:ss.SSSZ");

	public static void main(String[] args) {
		// The interval is the optional third argument; there is no hostname argument.
		if (args.length < 2) {
			System.err
					.println("Usage: HeartRateRetrieveTest <start> <end> [<interval>]");
			System.exit(1);
		}
		Date startTimestamp = null;
		Date endTimestamp = null;
		try {
			startTimestamp = dateFormat.parse(args[0]);
			endTimestamp = dateFormat.parse(args[1]);
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}
		// Interval stays 0 when no third argument is given. A non-numeric value prints the stack
		// trace and returns before connecting, and the parsed value is passed unchanged to
		// withInterval.
		int interval = 0;
		if (args.length > 2) {
			try {
				interval = Integer.parseInt(args[2]);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return;
			}
		}
		// The host is fixed to localhost, unlike the ECG tool, which takes it as an argument.
		DataClient client = DataClientBuilder.newBuilder()
				.withServerHostname("localhost")
				.withCredentials("admin", "admin").build();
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
		// Only the first listed patient is queried.
		Patient patient = patients.get(0);
		System.out.printf("Heart rate data for the following patient between "
				+ "%s and %s will be retrieved:\n",
				dateFormat.format(startTimestamp),
				dateFormat.format(endTimestamp));
		System.out.printf("id=%d, name=%s, gender=%s\n", patient.getId(),
				patient.getName(), patient.getGender());
		System.out.println();
		try {
			// Waits three seconds after printing the patient details before the request is built
			// and sent.
			Thread.sleep(3000);
		} catch (InterruptedException e) { /* Ignore */
		}
		HeartRateRequest request = client.heartRates()
				.withPatientId(patient.getId()).withStartTimestamp(startTimestamp)
				.withEndTimestamp(endTimestamp).withInterval(interval).build();
		HeartRateResponse response = null;
		try {
			response = request.get();
			do {
				System.out.printf("StartTimestamp=%s, EndTimestamp=%s\n",
						dateFormat.format(response.getStartTimestamp()),
						dateFormat.format(response.getEndTimestamp()));
				// Prints the interval reported by the response, not the argument value.
				System.out.printf("Interval=%d\n", response.getInterval());
				DataInputStream dataIn = null;
				try {
					dataIn = response.getDataInputStream();
					int dataPointNumber = 1;
					while (true) {
						System.out.printf("%3d: ", dataPointNumber++);
						// Each data point is one unsigned byte, so values fall in 0..255. The
						// loop ends only through EOFException.
						int heartRateValue = dataIn.readUnsignedByte();
						System.out.printf("%d\n", heartRateValue);
					}
				} catch (EOFException e) {
					System.out.println();
					response.close();
					// Closes the drained response and then asks it for the next one; null ends the
					// outer loop.
					response = response.next();
				} finally {
					if (dataIn != null) {
						dataIn.close();
					}
				}
			} while (response != null);
		} catch (Exception e) {
			// A read failure other than end of stream lands here. The inner finally has already
			// closed the stream, and the outer one closes the response and client.
			e.printStackTrace();
		} finally {
			if (response != null) {
				response.close();
			}
			client.close();
		}
	}
}
