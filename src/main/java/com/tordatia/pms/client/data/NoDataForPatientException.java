/*
 * Marks a not-found answer as its own kind of ServerProcessingException, so callers can tell
 * missing patient data apart from other server errors.
 */
package com.tordatia.pms.client.data;

import com.tordatia.pms.client.ServerProcessingException;

import javax.ws.rs.core.Response;

/**
 * Thrown when no data is available for the patient.
 */
public class NoDataForPatientException extends ServerProcessingException {

    private static final long serialVersionUID = 1274656335490077303L;

    public NoDataForPatientException(Response serverResponse, String message, Throwable t) {
        super(serverResponse, message, t);
    }

    public NoDataForPatientException(Response serverResponse, String message) {
        // Passes a null cause when there is no underlying exception.
        this(serverResponse, message, null);
    }
    
}
