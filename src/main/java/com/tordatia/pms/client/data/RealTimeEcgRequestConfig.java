/*
 * Holds a real-time ECG request's patient ID, leads and retry settings; copy() gives each built
 * request its own lead list.
 */
package com.tordatia.pms.client.data;

import com.tordatia.pms.core.EcgLead;

import java.util.ArrayList;
import java.util.List;

class RealTimeEcgRequestConfig {
    
    Integer patientId;
    final List<EcgLead> leads = new ArrayList<EcgLead>(EcgLead.count());
    /**
     * With the defaults, the remaining time drops from 30000 by 500 per retry, so the retries stop
     * after 60 sleeps. A value of 0 or less turns retrying off.
     */
    long retryIntervalMillis = 500L;
    long retryTimeoutMillis = 30000L;
    
    String getCommaSeparatedLeads() {
        return EcgLead.join(leads);
    }
    
    RealTimeEcgRequestConfig copy() {
        RealTimeEcgRequestConfig copy = new RealTimeEcgRequestConfig();
        copy.patientId = patientId;
        copy.leads.addAll(leads);
        copy.retryIntervalMillis = retryIntervalMillis;
        copy.retryTimeoutMillis = retryTimeoutMillis;
        return copy;
    }
    
}
