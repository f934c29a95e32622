package com.tordatia.pms.client.data;

import com.tordatia.pms.client.ServerProcessingException;

import java.io.IOException;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

/**
 * Represents a request to get historical ECG data for the specified patient from the server.
 */
public class EcgRequest {

    /**
     * Relative to the service root, e.g. "ecg/42" for patient 42 when created by
     * EcgRequestBuilder.
     */
    private final WebTarget target;
    /**
     * When created by EcgRequestBuilder this is a copy of the builder's config, so later builder
     * calls do not change what this request sends.
     */
    private final EcgRequestConfig config;
    
    /**
     * config is not checked; a null config fails on the first request with NullPointerException.
     */
    public EcgRequest(WebTarget target, EcgRequestConfig config) {
        if (target == null)
            throw new NullPointerException("target");
        this.target = target;
        this.config = config;
    }
    
    /**
     * Initiates the request processing.
     * 
     * @return the initial response, see {@link EcgResponse#next()} for more information on fetching the next part of data
     * from the server.
     * @throws NoDataForPatientException if the patient data is not found
     * @throws ServerProcessingException other expected server error
     * @throws IOException communication error (e.g. connection was interrupted)
     */
    public EcgResponse get() throws NoDataForPatientException, ServerProcessingException, IOException {
        // Each call starts a new stream from the start timestamp, so the same request object can
        // be reused.
        Response response = getFirstResponse();
        return new EcgResponse(this, response);
    }

    /**
     * Sends the full window: the leads go as one comma-separated header, and both timestamps as
     * Date.getTime() milliseconds.
     */
    Response getFirstResponse() throws NoDataForPatientException, ServerProcessingException, IOException {
        Response response = null;
        try {
            response = target
                .request("application/x-mlnx-ecg")
                .header("X-MLNX-ECG-Lead", config.getCommaSeparatedLeads())
                .header("X-MLNX-ECG-Start", config.startTimestamp.getTime())
                .header("X-MLNX-ECG-End", config.endTimestamp.getTime())
                .get();
        } catch (ProcessingException e) {
            // Client-side transport failures surface as IOException, the single checked type
            // callers handle for communication errors.
            throw new IOException(e);
        }
        
        Response.StatusType status = response.getStatusInfo();
        if (status == Response.Status.OK) {
            // the response will be closed by the caller
            return response;
        } else {
            // the response will be closed by us
            try {
                // Here 404 means no data for the window; in getNextResponse the same status ends
                // the stream instead.
                if (status == Response.Status.NOT_FOUND) {
                    throw new NoDataForPatientException(
                        response,
                        String.format("Historic ECG data for patient %d between %s and %s is not available",
                            config.patientId, config.startTimestamp, config.endTimestamp));
                } else {
                    throw new ServerProcessingException(response);
                }
            } finally {
                // Closing in finally releases the connection before the exception escapes; close
                // failures are swallowed so they never replace the server error.
                try {
                    response.close();
                } catch (ProcessingException ignore) {
                }
            }
        }
    }

    /**
     * The token replaces the start timestamp, and the lead list and end timestamp are sent again.
     * Returns null once the server answers 404.
     */
    Response getNextResponse(String token) throws ServerProcessingException, IOException {
        Response response = null;
        try {
            response = target
                .request("application/x-mlnx-ecg")
                .header("X-MLNX-ECG-Lead", config.getCommaSeparatedLeads())
                .header("X-MLNX-ECG-Token", token)
                .header("X-MLNX-ECG-End", config.endTimestamp.getTime())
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
