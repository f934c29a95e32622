package com.tordatia.pms.client.data;

import com.tordatia.pms.client.ServerProcessingException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Response;

/**
 * Represents a server response containing some heart rate data processed by the request.
 * 
 * <p>Its methods are not thread-safe. Closing this object is optional but recommended. </p>
 */
public class HeartRateResponse {

    /**
     * Kept so next() can send the follow-up request with this response's token.
     */
    private final HeartRateRequest request;
    private final Response serverResponse;
    private final String token;

    HeartRateResponse(HeartRateRequest request, Response serverResponse) throws ServerProcessingException {
        this.request = request;
        this.serverResponse = serverResponse;
        // Same token header name as the ECG responses. Read eagerly, so a response without it is
        // rejected before next() can be called.
        this.token = serverResponse.getHeaderString("X-MLNX-ECG-Token");
        if (this.token == null)
            throw new ServerProcessingException(serverResponse, "ECG token is not found in the response");
    }

    String getToken() {
        return token;
    }

    /**
     * Returns patient ID of this stream.
     */
    public int getPatientId() throws ServerProcessingException {
        // A malformed value escapes as NumberFormatException, not ServerProcessingException.
        String patientIdValue = serverResponse.getHeaderString("X-MLNX-Patient-ID");
        if (patientIdValue == null)
            throw new ServerProcessingException(serverResponse, "Patient ID is not found in the response");
        return Integer.parseInt(patientIdValue);
    }
    
    /**
     * Returns an input stream containing heart rate data which may be read by the caller.
     * 
     * <p>Once the returned input stream is processed by the caller, it needs to be closed using the
     * {@link InputStream#close() close()} method. Alternatively, the caller may
     * invoke the {@link #close()} method of this {@code HeartRateResponse}, which closes the
     * underlying server response.</p>
     */
    public DataInputStream getDataInputStream() throws IOException {
        // A ProcessingException while reading the entity becomes IOException.
        InputStream in = null;
        try {
            in = serverResponse.readEntity(InputStream.class);
        } catch (ProcessingException e) {
            throw new IOException(e);
        }
        return new DataInputStream(in);
    }

    /**
     * Returns the moment corresponding to the beginning of the interval represented by this stream.
     */
    public Date getStartTimestamp() throws ServerProcessingException {
        String start = serverResponse.getHeaderString("X-MLNX-ECG-Start");
        if (start == null)
            throw new ServerProcessingException(serverResponse, "Start timestamp is not found in the response");
        try {
            // The header holds epoch milliseconds, e.g. "1000" is one second after the epoch. Any
            // parse failure is rewrapped with this response attached.
            return new Date(Long.parseLong(start));
        } catch (Exception e) {
            throw new ServerProcessingException(serverResponse, "Invalid start timestamp in the response", e);
        }
    }

    /**
     * Returns the moment corresponding to the end of the interval represented by this stream.
     */
    public Date getEndTimestamp() throws ServerProcessingException {
        String end = serverResponse.getHeaderString("X-MLNX-ECG-End");
        if (end == null)
            throw new ServerProcessingException(serverResponse, "End timestamp is not found in the response");
        try {
            return new Date(Long.parseLong(end));
        } catch (Exception e) {
            throw new ServerProcessingException(serverResponse, "Invalid end timestamp in the response", e);
        }
    }
    
    /**
     * Returns average heart rate computation interval for data stored in this object.
     */
    public int getInterval() throws ServerProcessingException {
        // Reports what the server echoed back, which may be 0 when the request used the default.
        String interval = serverResponse.getHeaderString("X-MLNX-ECG-Interval");
        if (interval == null)
            throw new ServerProcessingException(serverResponse, "Interval is not found in the response");
        try {
            // Unlike getPatientId, a malformed value is rewrapped as ServerProcessingException.
            return Integer.parseInt(interval);
        } catch (NumberFormatException e) {
            throw new ServerProcessingException(serverResponse, "Invalid interval in the response", e);
        }
    }
    
    /**
     * Closes the underlying server response, best effort basis.
     * 
     * @see #getDataInputStream()
     */
    public void close() {
        try {
            // Close failures are ignored so cleanup never throws.
            serverResponse.close();
        } catch (ProcessingException ignore) {
        }
    }
    
    /**
     * Sends a next-data request to the server and returns an {@link HeartRateResponse} object encapsulating
     * server's response on next data part (and the same or updated metadata).
     * The current {@link HeartRateResponse} instance must be closed by the caller to avoid potential memory leaks.
     * 
     * @return next response object if the server has sent some more heart rate data after this response instance was
     * acquired, if all data necessary for the historical data request has already been received, this method returns the
     * <code>null</code> reference.
     * @throws ServerProcessingException other expected server error
     * @throws IOException communication error (e.g. connection was interrupted)
     */
    public HeartRateResponse next() throws ServerProcessingException, IOException {
        // This response stays open and must still be closed by the caller; null marks the end of
        // the data.
        Response nextServerResponse = request.getNextResponse(token);
        return nextServerResponse == null ? null : new HeartRateResponse(request, nextServerResponse);
    }

}
