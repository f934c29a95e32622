package com.tordatia.pms.client.data;

import com.tordatia.pms.client.ServerProcessingException;

import java.io.IOException;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

/**
 * Represents a request to get real-time ECG data for the specified patient from the server.
 */
public class RealTimeEcgRequest {

    /**
     * Relative to the service root, e.g. "rtecg/42" when created by RealTimeEcgRequestBuilder.
     */
    private final WebTarget target;
    /**
     * When created by RealTimeEcgRequestBuilder this is a copy of the builder's config, so later
     * lead or retry changes do not reach this request.
     */
    private final RealTimeEcgRequestConfig config;
    
    public RealTimeEcgRequest(WebTarget target, RealTimeEcgRequestConfig config) {
        if (target == null)
            throw new NullPointerException("target");
        this.target = target;
        this.config = config;
    }
    
    /**
     * Initiates the request processing.
     * 
     * @return the initial response, see {@link RealTimeEcgResponse#next()} for more information on fetching the next part of data
     * from the server.
     * @throws NoDataForPatientException if the patient data is not found
     * @throws ServerProcessingException other expected server error
     * @throws IOException communication error (e.g. connection was interrupted)
     */
    public RealTimeEcgResponse get() throws NoDataForPatientException, ServerProcessingException, IOException {
        Response response = getFirstResponse();
        return new RealTimeEcgResponse(this, response);
    }

    /**
     * Sends only the leads, with no timestamps or token. A 404 here is not retried and becomes
     * NoDataForPatientException.
     */
    Response getFirstResponse() throws NoDataForPatientException, ServerProcessingException, IOException {
        Response response = null;
        try {
            response = target
                .request("application/x-mlnx-rtecg")
                .header("X-MLNX-ECG-Lead", config.getCommaSeparatedLeads())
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
                if (status == Response.Status.NOT_FOUND) {
                    throw new NoDataForPatientException(
                        response,
                        String.format("Real-time ECG data for patient %d is not available",
                            config.patientId));
                } else {
                    throw new ServerProcessingException(response);
                }
            } finally {
                try {
                    // Closing in finally releases the connection before the exception escapes;
                    // close failures are swallowed.
                    response.close();
                } catch (ProcessingException ignore) {
                }
            }
        }
    }

    /**
     * Unlike the historical requests, this never returns null: a 404 means no data yet, and it is
     * retried or turned into an exception.
     */
    Response getNextResponse(String token) throws TooManyRetriesException, ServerProcessingException, IOException {
        // Built once and invoked again on every retry with the same token and leads.
        Invocation httpRequest = target
            .request("application/x-mlnx-rtecg")
            .header("X-MLNX-ECG-Lead", config.getCommaSeparatedLeads())
            .header("X-MLNX-ECG-Token", token)
            .buildGet();
        // With the defaults of 500 and 30000 ms, up to 60 waits occur, and the 61st consecutive
        // 404 throws TooManyRetriesException.
        long timeRemainingMillis = config.retryTimeoutMillis;
        while (true) {
            Response response = null;
            try {
                response = httpRequest.invoke();
            } catch (ProcessingException ex) {
                throw new IOException(ex);
            }
            
            Response.StatusType statusOrNull = response.getStatusInfo();
            if (statusOrNull == Response.Status.OK) {
                // the response will be closed by the caller
                return response;
            } else {
                // the response will be closed by us
                try {
                    // A retry interval of zero or less disables retrying, so a 404 then becomes
                    // ServerProcessingException immediately.
                    if (statusOrNull == Response.Status.NOT_FOUND && config.retryIntervalMillis > 0) {
                        // no data yet, schedule a retry if the timeout has not expired
                        if (timeRemainingMillis <= 0)
                            throw new TooManyRetriesException(String.format("Retry timeout of %d ms has reached", config.retryTimeoutMillis));
                        try {
                            Thread.sleep(config.retryIntervalMillis);
                        } catch (InterruptedException ex) {
                            // An interrupt during the wait ends the retries as an unchecked
                            // exception that wraps it, and stays set for the caller to see.
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(ex);
                        }
                        // Time spent in the HTTP calls is not subtracted, so the real elapsed time
                        // can exceed the timeout.
                        timeRemainingMillis -= config.retryIntervalMillis;
                    } else {
                        throw new ServerProcessingException(response);
                    }
                } finally {
                    try {
                        // Each 404 response is closed here before the loop sends the next attempt.
                        response.close();
                    } catch (ProcessingException ignore) {
                    }
                }
            }
        }
    }
    
}
