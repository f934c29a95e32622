package com.tordatia.pms.client.data;

import com.tordatia.pms.core.EcgLead;

import java.util.Date;

import javax.ws.rs.client.WebTarget;

/**
 * A mutable builder for {@link EcgRequest}.
 */
public class EcgRequestBuilder {

    /**
     * Created once per builder; build() hands a copy of it to every request it creates, so
     * changes after build() do not reach earlier requests.
     */
    private final WebTarget serviceRoot;
    private final EcgRequestConfig config = new EcgRequestConfig();
    
    /**
     * Creates a builder associated with the specified service root.
     * @param serviceRoot a web target for the web service root.
     * @throws NullPointerException if <code>serviceRoot</code> is null
     */
    public EcgRequestBuilder(WebTarget serviceRoot) {
        if (serviceRoot == null)
            throw new NullPointerException("serviceRoot");
        this.serviceRoot = serviceRoot;
    }
    
    /**
     * Sets the ID of the patient whose ECG data is to be retrieved from the server.
     * @param patientId a patient ID.
     * @return this builder object.
     */
    public EcgRequestBuilder withPatientId(int patientId) {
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
    public EcgRequestBuilder addLead(EcgLead lead) {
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
    public EcgRequestBuilder addLeads(EcgLead... leads) {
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
    public EcgRequestBuilder addAllLeads() {
        // Clearing first means each lead appears once, whatever was added before.
        config.leads.clear();
        return addLeads(EcgLead.values());
    }
    
    /**
     * Sets the start timestamp of the time interval for which the server must return data to the client.
     * @param startTimestamp must not be null.
     * @return this builder object.
     * @throws NullPointerException if <code>startTimestamp</code> is null.
     */
    public EcgRequestBuilder withStartTimestamp(Date startTimestamp) {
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
    public EcgRequestBuilder withEndTimestamp(Date endTimestamp) {
        if (endTimestamp == null)
            throw new NullPointerException("endTimestamp");
        config.endTimestamp = endTimestamp;
        return this;
    }

    /**
     * Creates an {@link EcgRequest} object with the provided parameters.
     * @return request instance which can be invoked multiple times
     * @throws IllegalArgumentException if the object has not been fully configured yet
     */
    public EcgRequest build() {
        // Checked in this order, so only the first unset field is reported.
        if (config.patientId == null)
            throw new IllegalArgumentException("Patient ID must not be null");
        if (config.leads.isEmpty())
            throw new IllegalArgumentException("Leads must not be empty");
        if (config.startTimestamp == null)
            throw new IllegalArgumentException("Start timestamp must not be null");
        if (config.endTimestamp == null)
            throw new IllegalArgumentException("End timestamp must not be null");
        // Patient ID becomes a path segment, e.g. 42 gives "ecg/42" below the service root.
        WebTarget target = serviceRoot.path(String.format("ecg/%d", config.patientId));
        return new EcgRequest(target, config.copy());
    }
    
}
