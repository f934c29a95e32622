package com.tordatia.pms.client.data;

import java.util.Date;

class HeartRateRequestConfig {
 
    Integer patientId;
    Date startTimestamp;
    Date endTimestamp;
    /**
     * Defaults to 0 when withInterval is never called, and build() accepts that.
     */
    int interval;
    
}
