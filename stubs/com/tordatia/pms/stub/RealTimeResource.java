/*
 * Part of the stand-in for the patient monitoring server (see StubServer): the live ECG streams
 * that the device stand-ins (DeviceStandIn) feed, served by rtecg/, and the online devices.
 */
package com.tordatia.pms.stub;

import com.fasterxml.jackson.jr.ob.JSON;
import com.tordatia.pms.core.Device;
import com.tordatia.pms.core.EcgLead;
import com.tordatia.pms.core.Patient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("")
public class RealTimeResource {
  /** A first request gets the samples of this last stretch of time. */
  static final long LATEST_MILLIS = 1000;

  /** What a device has sent for its patient, the samples numbered in the order they came. */
  static class LiveStream {
    final DeviceStandIn device;
    final List<Long> times = new ArrayList<>();
    final List<EcgResource.Sample> samples = new ArrayList<>();
    boolean live = true;

    LiveStream(DeviceStandIn device) {
      this.device = device;
    }
  }

  private final PmsResource pms;
  private final Map<Integer, LiveStream> streams = new LinkedHashMap<>();

  RealTimeResource(PmsResource pms) {
    this.pms = pms;
  }

  synchronized LiveStream open(int patientId, DeviceStandIn device) {
    LiveStream stream = new LiveStream(device);
    streams.remove(patientId);
    streams.put(patientId, stream);
    return stream;
  }

  synchronized void arrive(LiveStream stream, long time, EcgResource.Sample sample) {
    stream.times.add(time);
    stream.samples.add(sample);
  }

  synchronized void close(LiveStream stream) {
    stream.live = false;
  }

  @GET
  @Path("rtecg")
  @Produces(MediaType.APPLICATION_XML)
  public synchronized List<Patient> getPatientsWithRealTimeEcg() {
    List<Patient> patients = new ArrayList<>();
    streams.forEach((patientId, stream) -> {
      if (stream.live) {
        patients.add(pms.getPatient(patientId));
      }
    });
    return patients;
  }

  @GET
  @Path("devices/online")
  @Produces(MediaType.APPLICATION_XML)
  public synchronized List<Device> getOnlineDevices() {
    List<Device> devices = new ArrayList<>();
    for (LiveStream stream : streams.values()) {
      if (stream.live) {
        devices.add(pms.getDevice(stream.device.deviceId));
      }
    }
    return devices;
  }

  @POST
  @Path("patientGroup/seachGroupOnlinePatients")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public String seachGroupOnlinePatients(String json) throws IOException {
    List<Device> devices = new ArrayList<>();
    for (Device device : getOnlineDevices()) {
      for (Object patientId : JSON.std.listFrom(json)) {
        if (device.getPatientId().equals(((Number) patientId).intValue())) {
          devices.add(device);
        }
      }
    }
    return JSON.std.asString(devices);
  }

  /**
   * Without a token, the latest samples of a live stream; with one, the samples that came since
   * the answer that gave it. 404 when there is no live stream, or nothing has come since.
   */
  @GET
  @Path("rtecg/{patientId}")
  @Produces("application/x-mlnx-rtecg")
  public synchronized Response getRealTimeEcg(@PathParam("patientId") int patientId,
      @HeaderParam("X-MLNX-ECG-Lead") String leads, @HeaderParam("X-MLNX-ECG-Token") String token) throws IOException {
    LiveStream stream = streams.get(patientId);
    int size = stream == null ? 0 : stream.samples.size();
    int from;
    if (token != null) {
      from = Integer.parseInt(token);
    } else if (stream != null && stream.live) {
      from = size;
      while (from > 0 && stream.times.get(from - 1) > stream.times.get(size - 1) - LATEST_MILLIS) {
        from--;
      }
    } else {
      from = Integer.MAX_VALUE;
    }
    if (from > size || (token != null && from == size)) {
      return Response.status(Response.Status.NOT_FOUND).build();
    }
    TreeMap<Long, EcgResource.Sample> latest = new TreeMap<>();
    for (int i = from; i < size; i++) {
      latest.put(stream.times.get(i), stream.samples.get(i));
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    EcgResource.writeValues(latest, EcgLead.split(leads), new DataOutputStream(bytes));
    DeviceStandIn device = stream.device;
    return Response.ok(bytes.toByteArray())
        .header("X-MLNX-ECG-Token", String.valueOf(size))
        .header("X-MLNX-Patient-ID", patientId)
        .header("X-MLNX-ECG-Lead", EcgLead.join(EcgLead.split(leads)))
        .header("X-MLNX-Heart-Rate", size == 0 ? null : stream.samples.get(size - 1).heartRate)
        .header("X-MLNX-Acceleration", device.pose)
        .header("X-MLNX-Battery-Remaining", device.batteryRemaining())
        .header("X-MLNX-Signal-Strength", device.signalStrength)
        .header("X-MLNX-ECG-Electrode", device.electrodes)
        .header("X-MLNX-ECG-Overbias", device.overbias)
        .build();
  }
}
