package com.tordatia.pms.client.data;

import com.tordatia.pms.client.ServerProcessingException;

import java.io.IOException;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

/**
 * Represents a request to get historical heart rate data for the specified patient from the server.
 */
public class HeartRateRequest {

    /**
     * Relative to the service root, e.g. "heart/42" when created by HeartRateRequestBuilder.
     */
    private final WebTarget target;
    /**
     * When created by HeartRateRequestBuilder this is a copy of the builder's config, so later
     * builder changes do not reach this request.
     */
    private final HeartRateRequestConfig config;
    
    /**
     * config is not checked; a null config fails on the first request with NullPointerException.
     */
    public HeartRateRequest(WebTarget target, HeartRateRequestConfig config) {
        if (target == null)
            throw new NullPointerException("target");
        this.target = target;
        this.config = config;
    }
    
    /**
     * Initiates the request processing.
     * 
     * @return the initial response, see {@link HeartRateResponse#next()} for more information on fetching the next part of data
     * from the server.
     * @throws NoDataForPatientException if the patient data is not found
     * @throws ServerProcessingException other expected server error
     * @throws IOException communication error (e.g. connection was interrupted)
     */
    public HeartRateResponse get() throws NoDataForPatientException, ServerProcessingException, IOException {
        Response response = getFirstResponse();
        return new HeartRateResponse(this, response);
    }

    /**
     * Uses the X-MLNX-ECG-* header names also used by the ECG requests, and has no lead header.
     * Timestamps are sent as Date.getTime() milliseconds.
     */
    Response getFirstResponse() throws NoDataForPatientException, ServerProcessingException, IOException {
        Response response = null;
        try {
            response = target
                .request("application/x-mlnx-heart")
                .header("X-MLNX-ECG-Start", config.startTimestamp.getTime())
                .header("X-MLNX-ECG-End", config.endTimestamp.getTime())
                .header("X-MLNX-ECG-Interval", config.interval)
                .get();
        } catch (ProcessingException e) {
            // Client-side transport failures surface as IOException.
            throw new IOException(e);
        }
        
        Response.StatusType status = response.getStatusInfo();
        if (status == Response.Status.OK) {
            // the response will be closed by the caller
            return response;
        } else {
            // the response will be closed by us
            try {
                // Here 404 means no data for the window; in getNextResponse it ends the stream.
                if (status == Response.Status.NOT_FOUND) {
                    throw new NoDataForPatientException(
                        response,
                        String.format("Heart rate data for patient %d between %s and %s is not available",
                            config.patientId, config.startTimestamp, config.endTimestamp));
                } else {
                    throw new ServerProcessingException(response);
                }
            } finally {
                // Closing in finally releases the connection before the exception escapes; close
                // failures are swallowed so they never hide the server error.
                try {
                    response.close();
                } catch (ProcessingException ignore) {
                }
            }
        }
    }

    /**
     * The token replaces the start timestamp; the end timestamp and interval are sent again.
     * Returns null on 404.
     */
    Response getNextResponse(String token) throws ServerProcessingException, IOException {
        Response response = null;
        try {
            response = target
                .request("application/x-mlnx-heart")
                .header("X-MLNX-ECG-Token", token)
                .header("X-MLNX-ECG-End", config.endTimestamp.getTime())
                .header("X-MLNX-ECG-Interval", config.interval)
                .get();
        } catch (ProcessingException e) {
            throw new IOException(e);
        }
        
        Response.StatusType status = response.getStatusInfo();
        if (status == Response.Status.OK) {
            // the response will be closed by the caller
            return response;
        } else {
            // the response will be closed by us
            try {
                if (status == Response.Status.NOT_FOUND) {
                    // end of the data stream
                    return null;
                } else {
                    throw new ServerProcessingException(response);
                }
            } finally {
                try {
                    response.close();
                } catch (ProcessingException ignore) {
                }
            }
        }
    }
    
}
