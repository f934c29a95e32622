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

/**
 * Represents a server response containing some ECG data processed by the request.
 * 
 * <p>Its methods are not thread-safe. Closing this object is optional but recommended. </p>
 */
public class EcgResponse {

    /**
     * Kept so next() can send the follow-up request with this response's token.
     */
    private final EcgRequest request;
    private final Response serverResponse;
    private final String token;

    EcgResponse(EcgRequest request, Response serverResponse) throws ServerProcessingException {
        this.request = request;
        this.serverResponse = serverResponse;
        // Read eagerly, so a response without a token is rejected at construction rather than at
        // next().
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
        // Read on every call. A malformed value escapes as NumberFormatException, not
        // ServerProcessingException.
        String patientIdValue = serverResponse.getHeaderString("X-MLNX-Patient-ID");
        if (patientIdValue == null)
            throw new ServerProcessingException(serverResponse, "Patient ID is not found in the response");
        return Integer.parseInt(patientIdValue);
    }
    
    /**
     * Returns ECG leads included in this stream.
     */
    public List<EcgLead> getLeads() throws ServerProcessingException {
        String commaSeparatedLeads = serverResponse.getHeaderString("X-MLNX-ECG-Lead");
        if (commaSeparatedLeads == null)
            throw new ServerProcessingException(serverResponse, "Lead information is not found in the response");
        // Reports the leads the server sent, which the request's lead list does not limit on the
        // client side.
        return EcgLead.split(commaSeparatedLeads);
    }

    /**
     * Returns an input stream containing ECG data which may be read by the caller.
     * 
     * <p>Once the returned input stream is processed by the caller, it needs to be closed using the
     * {@link InputStream#close() close()} method. Alternatively, the caller may
     * invoke the {@link #close()} method of this {@code EcgResponse}, which closes the
     * underlying server response.</p>
     */
    public DataInputStream getDataInputStream() throws IOException {
        // A ProcessingException while reading the entity becomes IOException, matching the
        // transport-error contract of next().
        InputStream in = null;
        try {
            in = serverResponse.readEntity(InputStream.class);
        } catch (ProcessingException e) {
            throw new IOException(e);
        }
        return new DataInputStream(in);
    }
    
    /**
     * Returns the moment corresponding to the beginning of the ECG interval represented by this stream.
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
     * Returns the moment corresponding to the end of the ECG interval represented by this stream.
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
     * Sends a next-data request to the server and returns an {@link EcgResponse} object encapsulating
     * server's response on next data part (and the same or updated metadata).
     * The current {@link EcgResponse} instance must be closed by the caller to avoid potential memory leaks.
     * 
     * @return next response object if the server has sent some more ECG data after this response instance was acquired,
     * if all ECG data necessary for the historical data request has already been received, this method returns the
     * <code>null</code> reference.
     * @throws ServerProcessingException other expected server error
     * @throws IOException communication error (e.g. connection was interrupted)
     */
    public EcgResponse next() throws ServerProcessingException, IOException {
        // This response stays open and must still be closed by the caller; null means the server
        // reported the end of the data.
        Response nextServerResponse = request.getNextResponse(token);
        return nextServerResponse == null ? null : new EcgResponse(request, nextServerResponse);
    }

}
