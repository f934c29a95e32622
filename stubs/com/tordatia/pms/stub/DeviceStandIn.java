/*
 * Stand-in for a patient's ECG device, which is not part of this project: it plays a CSV file
 * in the import form (see EcgResource.readCsv) to the server stand-in as if the device recorded
 * it now, at the pace of the file's times.
 */
package com.tordatia.pms.stub;

import com.tordatia.pms.core.EcgLead;
import com.tordatia.pms.core.PatientEcgStartedEvent;
import com.tordatia.pms.core.PatientEcgStoppedEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DeviceStandIn implements Runnable {
  final String deviceId;
  private final int patientId;
  private final TreeMap<Long, EcgResource.Sample> recording;
  private final PmsResource pms;
  private final EcgResource ecg;
  private final RealTimeResource realTime;

  /** The device's state, as the real-time answers report it. */
  final int pose = 0;
  final int signalStrength = 4;
  /** A bit for each lead that the file holds, by the lead's order: those electrodes are on. */
  final int electrodes;
  final int overbias = 0;
  private final int numChannels;
  private long startedMillis;

  DeviceStandIn(String deviceId, Path csv, PmsResource pms, EcgResource ecg, RealTimeResource realTime)
      throws IOException {
    this.deviceId = deviceId;
    this.patientId = pms.getDevice(deviceId).getPatientId();
    this.recording = EcgResource.readCsv(csv);
    this.pms = pms;
    this.ecg = ecg;
    this.realTime = realTime;
    List<EcgLead> leads = EcgResource.leadsOf(Files.readAllLines(csv).get(0));
    int bits = 0;
    for (EcgLead lead : leads) {
      bits |= 1 << lead.ordinal();
    }
    this.electrodes = bits;
    this.numChannels = leads.size();
  }

  /** The battery loses one percent a minute of playing. */
  int batteryRemaining() {
    return (int) Math.max(0, 100 - (System.currentTimeMillis() - startedMillis) / 60000);
  }

  @Override
  public void run() {
    startedMillis = System.currentTimeMillis();
    long offset = startedMillis - recording.firstKey();
    long duration = recording.lastKey() - recording.firstKey();
    PatientEcgStartedEvent started = new PatientEcgStartedEvent();
    started.setDeivceId(deviceId);
    started.setNumChannels(numChannels);
    started.setSamplingRate(duration == 0 ? 0 : (int) Math.round((recording.size() - 1) * 1000.0 / duration));
    started.setAmplification(1);
    pms.addEvent(started, patientId, startedMillis);
    RealTimeResource.LiveStream stream = realTime.open(patientId, this);
    try {
      for (Map.Entry<Long, EcgResource.Sample> sample : recording.entrySet()) {
        long time = sample.getKey() + offset;
        long wait = time - System.currentTimeMillis();
        if (wait > 0) {
          Thread.sleep(wait);
        }
        realTime.arrive(stream, time, sample.getValue());
        ecg.store(patientId, time, sample.getValue());
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } finally {
      realTime.close(stream);
      PatientEcgStoppedEvent stopped = new PatientEcgStoppedEvent();
      stopped.setDeivceId(deviceId);
      pms.addEvent(stopped, patientId, System.currentTimeMillis());
    }
  }
}
