package com.tordatia.pms.client.data;

import com.tordatia.pms.core.EcgLead;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Package-private state shared by a builder and the requests it builds.
 */
class EcgRequestConfig {
 
    Integer patientId;
    final List<EcgLead> leads = new ArrayList<EcgLead>(EcgLead.count());
    Date startTimestamp;
    Date endTimestamp;
    
    String getCommaSeparatedLeads() {
        return EcgLead.join(leads);
    }
    
}
