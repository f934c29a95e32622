/*
 * Holds a heart rate request's patient ID, time window and averaging interval; copy() makes the
 * per-request snapshot that the builder hands out.
 */
package com.tordatia.pms.client.data;

import java.util.Date;

class HeartRateRequestConfig {
 
    Integer patientId;
    Date startTimestamp;
    Date endTimestamp;
    /**
     * Defaults to 0; the builder rejects negative values.
     */
    int interval;
    
    HeartRateRequestConfig copy() {
        HeartRateRequestConfig copy = new HeartRateRequestConfig();
        copy.patientId = patientId;
        copy.startTimestamp = startTimestamp;
        copy.endTimestamp = endTimestamp;
        copy.interval = interval;
        return copy;
    }
    
}
