/*
 * Holds the settings of a historical ECG request: patient ID, leads and start and end timestamps.
 * The builder fills one instance, and copy() gives each built request its own.
 */
package com.tordatia.pms.client.data;

import com.tordatia.pms.core.EcgLead;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Package-private state of a builder, copied into each request it builds.
 */
class EcgRequestConfig {
 
    Integer patientId;
    final List<EcgLead> leads = new ArrayList<EcgLead>(EcgLead.count());
    Date startTimestamp;
    Date endTimestamp;
    
    String getCommaSeparatedLeads() {
        return EcgLead.join(leads);
    }
    
    EcgRequestConfig copy() {
        EcgRequestConfig copy = new EcgRequestConfig();
        copy.patientId = patientId;
        // The copy gets its own lead list, so leads added later do not reach it; the Date objects
        // stay shared.
        copy.leads.addAll(leads);
        copy.startTimestamp = startTimestamp;
        copy.endTimestamp = endTimestamp;
        return copy;
    }
    
}
