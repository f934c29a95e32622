/*
 * Wraps one response of a real-time ECG stream, reading patient, lead and device status values
 * from custom response headers and the ECG samples from the body as a data stream. Construction
 * fails unless the token header is present, and next() hands that token back to the originating
 * request to fetch the following response, so responses form a chain read one after another.
 * Patient ID, leads, battery, signal strength, fidelity and connectivity throw
 * ServerProcessingException when their header is absent, while heart rate, pose and emergency call
 * time return null instead. close() releases the underlying response.
 */
package com.tordatia.pms.client.data;

import com.tordatia.pms.client.ServerProcessingException;
import com.tordatia.pms.core.EcgLead;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Response;

public class RealTimeEcgResponse {

	private final RealTimeEcgRequest request;
	private final Response serverResponse;
	private final String token;
	
	RealTimeEcgResponse(RealTimeEcgRequest request, Response serverResponse) throws ServerProcessingException {
		this.request = request;
		this.serverResponse = serverResponse;
		// The token is read eagerly so a response without one fails here, not later when next()
		// needs it.
		this.token = serverResponse.getHeaderString("X-MLNX-ECG-Token");
		if (token == null) {
			throw new ServerProcessingException(serverResponse, "ECG token is not found in the response");
		}
	}
	
	String getToken() {
		return token;
	}
	
	
	public int getPatientId() throws ServerProcessingException {
		String patientIdValue = serverResponse.getHeaderString("X-MLNX-Patient-ID");
		if (patientIdValue == null)  {
			throw new ServerProcessingException(serverResponse, "Patient ID is not found in the response");
		}
		// A non-numeric header escapes as an unchecked NumberFormatException rather than a
		// ServerProcessingException; the same holds for the other required integer headers below.
		return Integer.parseInt(patientIdValue);
	}	
	
	
	public List<EcgLead> getLeads() throws ServerProcessingException {
		String commaSeparatedLeads = serverResponse.getHeaderString("X-MLNX-ECG-Lead");
		if (commaSeparatedLeads == null) {
			throw new ServerProcessingException(serverResponse, "Lead information is not found in the response");
		}
		return EcgLead.split(commaSeparatedLeads);
	}

	
	/**
	 * ProcessingException from reading the entity is rethrown as IOException, so callers of the
	 * stream deal with a single checked type.
	 */
	public DataInputStream getDataInputStream() throws IOException {
		InputStream in = null;
		try {
			in = serverResponse.readEntity(InputStream.class);
		} catch (ProcessingException e) {
			throw new IOException(e);
		}
		return new DataInputStream(in);
	}
	
	
	/**
	 * An absent header means "not reported" and yields null; a present but malformed value is
	 * wrapped with the parse error as cause.
	 */
	public Integer getHeartRate() throws ServerProcessingException {
		String heartRateValue = serverResponse.getHeaderString("X-MLNX-Heart-Rate");
		if (heartRateValue == null) {
			return null;
		}
		try {
			return Integer.parseInt(heartRateValue);
		} catch (Exception e) {
			throw new ServerProcessingException(serverResponse, String.format("Invalid heart rate %s", heartRateValue), e);
		}
	}
	
	
	public Integer getPose() throws ServerProcessingException {
		String poseValue = serverResponse.getHeaderString("X-MLNX-Acceleration");
		if (poseValue == null) {
			return null;
		}
		try {
			return Integer.parseInt(poseValue);
		} catch (Exception e) {
			throw new ServerProcessingException(serverResponse, String.format("Invalid pose %s", poseValue), e);
		}
	}
	
	
	public int getBatteryRemaining() throws ServerProcessingException {
		String batteryRemainingValue = serverResponse.getHeaderString("X-MLNX-Battery-Remaining");
		if (batteryRemainingValue == null) {
			throw new ServerProcessingException(serverResponse, "Battery information is not found in the response");
		}
		return Integer.parseInt(batteryRemainingValue);
	}	
	
	
	public int getSignalStrength() throws ServerProcessingException {
		String signalStrengthValue = serverResponse.getHeaderString("X-MLNX-Signal-Strength");
		if (signalStrengthValue == null) {
			throw new ServerProcessingException(serverResponse, "Signal strength is not found in the response");
		}
		return Integer.parseInt(signalStrengthValue);
	}	
	
	
	public int getFidelity() throws ServerProcessingException {
		String overbiasValue = serverResponse.getHeaderString("X-MLNX-ECG-Overbias");
		if (overbiasValue == null) {
			throw new ServerProcessingException(serverResponse, "Fidelity information is not found in the response");
		}
		return Integer.parseInt(overbiasValue);
	}	
	

	public int getConnectivity() throws ServerProcessingException {
		String connectivityValue = serverResponse.getHeaderString("X-MLNX-ECG-Electrode");
		if (connectivityValue == null) {
			throw new ServerProcessingException(serverResponse, "Connectivity information is not found in the response");
		}
		return Integer.parseInt(connectivityValue);
	}
	
	
	/**
	 * The header is parsed as milliseconds since the epoch, for example "1500" becomes a Date 1.5
	 * seconds after it; an absent header yields null.
	 */
	public Date getLastEmergencyCallTime() throws ServerProcessingException {
		String callTimeValue = serverResponse.getHeaderString("X-MLNX-Call-Time");
		if (callTimeValue == null) {
			return null;
		}
		try {
			return new Date(Long.parseLong(callTimeValue));
		} catch (Exception e) {
			throw new ServerProcessingException(serverResponse, 
					String.format("Invalid last emergency call time %s", callTimeValue));
		}
	}	
	
	
	/**
	 * A ProcessingException while closing is swallowed, so close() never throws it.
	 */
	public void close() {
		try {
			serverResponse.close();
		} catch (ProcessingException e) {
			
		}
	}
	
	
	/**
	 * The current response is not closed here; the caller still owns it. The new response goes
	 * through the constructor, so it must carry its own token.
	 */
	public RealTimeEcgResponse next() throws TooManyRetriesException, ServerProcessingException, IOException {
		Response nextServerResponse = request.getNextResponse(token);
		return new RealTimeEcgResponse(request, nextServerResponse);
	}
	
}
