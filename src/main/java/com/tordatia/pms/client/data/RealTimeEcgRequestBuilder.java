package com.tordatia.pms.client.data;

import com.tordatia.pms.core.EcgLead;

import javax.ws.rs.client.WebTarget;

/**
 * A mutable builder for {@link RealTimeEcgRequest}.
 */
public class RealTimeEcgRequestBuilder {

    private final WebTarget serviceRoot;
    /**
     * Copied into every request built here, so changes after build() do not reach earlier
     * requests.
     */
    private final RealTimeEcgRequestConfig config = new RealTimeEcgRequestConfig();
    
    /**
     * Creates a builder associated with the specified service root.
     * @param serviceRoot a web target for the web service root.
     * @throws NullPointerException if <code>serviceRoot</code> is null
     */
    public RealTimeEcgRequestBuilder(WebTarget serviceRoot) {
        if (serviceRoot == null)
            throw new NullPointerException("serviceRoot");
        this.serviceRoot = serviceRoot;
    }
    
    /**
     * Sets the ID of the patient whose ECG data is to be retrieved from the server.
     * @param patientId a patient ID.
     * @return this builder object.
     */
    public RealTimeEcgRequestBuilder withPatientId(int patientId) {
        // Boxed into the Integer field; a null there means the ID was never set, which build()
        // rejects.
        config.patientId = patientId;
        return this;
    }
    
    /**
     * Adds a lead to the request, can be invoked multiple times to add multiple leads.
     * @return this builder object.
     * @throws NullPointerException if <code>lead</code> is null.
     */
    public RealTimeEcgRequestBuilder addLead(EcgLead lead) {
        if (lead == null)
            throw new NullPointerException("lead");
        // Duplicates are not filtered; a lead added twice appears twice in the header.
        config.leads.add(lead);
        return this;
    }
    
    /**
     * Adds the specified leads to the request, can be invoked multiple times.
     * @return this builder object.
     * @throws NullPointerException if <code>leads</code> is null or contains a null element.
     */
    public RealTimeEcgRequestBuilder addLeads(EcgLead... leads) {
        // A null array throws from the loop itself, and leads before a null element are already
        // added when it throws.
        for (EcgLead lead : leads) {
            if (lead == null)
                throw new NullPointerException("leads[i]");
            config.leads.add(lead);
        }
        return this;
    }

    /**
     * Replaces the requested leads with all available leads.
     * @return this builder object.
     */
    public RealTimeEcgRequestBuilder addAllLeads() {
        // Clearing first means each lead appears once, whatever was added before.
        config.leads.clear();
        return addLeads(EcgLead.values());
    }
    
    /**
     * Specifies the interval between retries if no data is available for the patient (in milliseconds).
     * @return this builder object.
     */
    public RealTimeEcgRequestBuilder withRetryInterval(long retryIntervalMillis) {
        // Not validated. Zero or a negative value disables retrying, so a 404 on a follow-up
        // request becomes ServerProcessingException.
        config.retryIntervalMillis = retryIntervalMillis;
        return this;
    }

    /**
     * Specifies the timeout during which the client will try to retrieve the data from the server (in milliseconds).
     * @return this builder object.
     */
    public RealTimeEcgRequestBuilder withRetryTimeout(long retryTimeoutMillis) {
        // Not validated. With zero or a negative value, the first 404 on a follow-up request
        // throws TooManyRetriesException without waiting.
        config.retryTimeoutMillis = retryTimeoutMillis;
        return this;
    }

    /**
     * Creates a {@link RealTimeEcgRequest} object with the provided parameters.
     * @return request instance which can be invoked multiple times
     * @throws IllegalArgumentException if the object has not been fully configured yet
     */
    public RealTimeEcgRequest build() {
        if (config.patientId == null)
            throw new IllegalArgumentException("Patient ID must not be null");
        // No timestamps are required for real-time data, only the patient and at least one lead.
        if (config.leads.isEmpty())
            throw new IllegalArgumentException("Leads must not be empty");
        // Patient ID becomes a path segment, e.g. 42 gives "rtecg/42".
        WebTarget target = serviceRoot.path(String.format("rtecg/%d", config.patientId));
        return new RealTimeEcgRequest(target, config.copy());
    }
    
}
