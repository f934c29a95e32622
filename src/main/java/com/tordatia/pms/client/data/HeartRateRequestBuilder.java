package com.tordatia.pms.client.data;

import java.util.Date;

import javax.ws.rs.client.WebTarget;

/**
 * A mutable builder for {@link HeartRateRequest}.
 */
public class HeartRateRequestBuilder {

    private final WebTarget serviceRoot;
    /**
     * Copied into every request built here, so changes after build() do not reach earlier
     * requests.
     */
    private final HeartRateRequestConfig config = new HeartRateRequestConfig();
    
    /**
     * Creates a builder associated with the specified service root.
     * @param serviceRoot a web target for the web service root.
     * @throws NullPointerException if <code>serviceRoot</code> is null
     */
    public HeartRateRequestBuilder(WebTarget serviceRoot) {
        if (serviceRoot == null)
            throw new NullPointerException("serviceRoot");
        this.serviceRoot = serviceRoot;
    }
    
    /**
     * Sets the ID of the patient whose heart rate data is to be retrieved from the server.
     * @param patientId a patient ID.
     * @return this builder object.
     */
    public HeartRateRequestBuilder withPatientId(int patientId) {
        // Boxed into the Integer field; a null there means the ID was never set, which build()
        // rejects.
        config.patientId = patientId;
        return this;
    }
    
    /**
     * Sets the start timestamp of the time interval for which the server must return data to the client.
     * @param startTimestamp must not be null.
     * @return this builder object.
     * @throws NullPointerException if <code>startTimestamp</code> is null.
     */
    public HeartRateRequestBuilder withStartTimestamp(Date startTimestamp) {
        // Not compared with the end timestamp, here or in build().
        if (startTimestamp == null)
            throw new NullPointerException("startTimestamp");
        config.startTimestamp = startTimestamp;
        return this;
    }
    
    /**
     * Sets the end timestamp of the time interval for which the server must return data to the client.
     * @param endTimestamp must not be null.
     * @return this builder object.
     * @throws NullPointerException if <code>endTimestamp</code> is null.
     */
    public HeartRateRequestBuilder withEndTimestamp(Date endTimestamp) {
        if (endTimestamp == null)
            throw new NullPointerException("endTimestamp");
        config.endTimestamp = endTimestamp;
        return this;
    }

    /**
     * Sets the interval for average heart rate computation.
     * @return this builder object.
     * @throws IllegalArgumentException if <code>interval</code> is negative.
     */
    public HeartRateRequestBuilder withInterval(int interval) {
        // Zero is accepted and equals the default when this method is never called.
        if (interval < 0)
            throw new IllegalArgumentException("Interval must not be negative");
        config.interval = interval;
        return this;
    }

    /**
     * Creates an {@link HeartRateRequest} object with the provided parameters.
     * @return request instance which can be invoked multiple times
     * @throws IllegalArgumentException if the object has not been fully configured yet
     */
    public HeartRateRequest build() {
        // Checked in this order, so only the first unset or invalid field is reported.
        if (config.patientId == null)
            throw new IllegalArgumentException("Patient ID must not be null");
        if (config.startTimestamp == null)
            throw new IllegalArgumentException("Start timestamp must not be null");
        if (config.endTimestamp == null)
            throw new IllegalArgumentException("End timestamp must not be null");
        // The interval defaults to 0, so only a negative value fails here; withInterval already
        // rejects those.
        if (config.interval < 0)
            throw new IllegalArgumentException("Interval must not be negative");
        // Patient ID becomes a path segment, e.g. 42 gives "heart/42".
        WebTarget target = serviceRoot.path(String.format("heart/%d", config.patientId));
        return new HeartRateRequest(target, config.copy());
    }
    
}
