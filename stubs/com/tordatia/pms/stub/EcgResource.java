/*
 * Part of the stand-in for the patient monitoring server (see StubServer): each patient's stored
 * ECG samples, served in pages by ecg/ and heart/, and the ECG files under file/.
 */
package com.tordatia.pms.stub;

import com.fasterxml.jackson.jr.ob.JSON;
import com.tordatia.pms.core.EcgLead;
import com.tordatia.pms.pojo.ImportFile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@javax.ws.rs.Path("")
public class EcgResource {
  /** The most that one answer of ecg/ or heart/ covers. */
  static final long SPAN_MILLIS = 10000;

  /** One sample: its heart rate and a value for each EcgLead, in the enum's order. */
  static class Sample {
    final int heartRate;
    final short[] values;

    Sample(int heartRate, short[] values) {
      this.heartRate = heartRate;
      this.values = values;
    }
  }

  private final Map<Integer, TreeMap<Long, Sample>> samples = new HashMap<>();
  private final Path fileFolder = Paths.get(System.getProperty("pms.stub.files", "target/pms-files"));

  synchronized void store(int patientId, long time, Sample sample) {
    samples.computeIfAbsent(patientId, id -> new TreeMap<>()).put(time, sample);
  }

  private synchronized NavigableMap<Long, Sample> stored(int patientId, long start, long end) {
    TreeMap<Long, Sample> patientSamples = samples.get(patientId);
    return patientSamples == null || start > end ? new TreeMap<>()
        : new TreeMap<>(patientSamples.subMap(start, true, end, true));
  }

  /**
   * Reads a CSV file: a header line "time,heartRate," then lead names, and a line a sample with
   * the time in epoch milliseconds. Leads that the file lacks are 0.
   */
  static TreeMap<Long, Sample> readCsv(Path csv) throws IOException {
    List<String> lines = Files.readAllLines(csv);
    List<EcgLead> leads = leadsOf(lines.get(0));
    TreeMap<Long, Sample> read = new TreeMap<>();
    for (String line : lines.subList(1, lines.size())) {
      if (line.trim().isEmpty()) {
        continue;
      }
      String[] fields = line.trim().split("\\s*,\\s*");
      short[] values = new short[EcgLead.count()];
      for (int i = 0; i < leads.size(); i++) {
        values[leads.get(i).ordinal()] = Short.parseShort(fields[i + 2]);
      }
      read.put(Long.parseLong(fields[0]), new Sample(Integer.parseInt(fields[1]), values));
    }
    return read;
  }

  /**
   * The leads that a CSV header line names after "time,heartRate".
   */
  static List<EcgLead> leadsOf(String headerLine) {
    String[] header = headerLine.trim().split("\\s*,\\s*");
    return EcgLead.split(String.join(",", Arrays.copyOfRange(header, 2, header.length)));
  }

  /**
   * Copies a CSV file of the caller's into the file folder, named by its window, and stores its
   * samples for the patient. Returns that name.
   */
  String importFile(int patientId, Path csv) throws IOException {
    TreeMap<Long, Sample> read = readCsv(csv);
    String name = read.firstKey() + "-" + read.lastKey();
    Files.copy(csv, file(patientId, name, ".csv"), StandardCopyOption.REPLACE_EXISTING);
    read.forEach((time, sample) -> store(patientId, time, sample));
    return name;
  }

  private Path file(int patientId, String name, String suffix) throws IOException {
    Path folder = Files.createDirectories(fileFolder.resolve(String.valueOf(patientId)));
    return folder.resolve(name + suffix);
  }

  @GET
  @javax.ws.rs.Path("ecg/{patientId}")
  @Produces("application/x-mlnx-ecg")
  public Response getEcg(@PathParam("patientId") int patientId, @HeaderParam("X-MLNX-ECG-Lead") String leads,
      @HeaderParam("X-MLNX-ECG-Start") Long start, @HeaderParam("X-MLNX-ECG-Token") String token,
      @HeaderParam("X-MLNX-ECG-End") long end) throws IOException {
    return page(patientId, EcgLead.split(leads), token != null ? Long.parseLong(token) : start, end, 0).build();
  }

  @GET
  @javax.ws.rs.Path("heart/{patientId}")
  @Produces("application/x-mlnx-heart")
  public Response getHeartRates(@PathParam("patientId") int patientId, @HeaderParam("X-MLNX-ECG-Start") Long start,
      @HeaderParam("X-MLNX-ECG-Token") String token, @HeaderParam("X-MLNX-ECG-End") long end,
      @HeaderParam("X-MLNX-ECG-Interval") int interval) throws IOException {
    return page(patientId, null, token != null ? Long.parseLong(token) : start, end, interval)
        .header("X-MLNX-ECG-Interval", interval).build();
  }

  /**
   * The next answer of a window that goes on from the given time to the end: it starts at the
   * next stored sample (404 when there is none) and covers at most SPAN_MILLIS, or whole bins of
   * the interval in seconds, which stay aligned on the window's start. The token is where the
   * following answer starts. With leads, a big-endian short a lead a sample; without, a heart
   * rate byte a sample (interval 0) or the mean of each bin (0 for a bin with no sample).
   */
  private Response.ResponseBuilder page(int patientId, List<EcgLead> leads, long from, long end, int interval)
      throws IOException {
    NavigableMap<Long, Sample> remaining = stored(patientId, from, end);
    if (remaining.isEmpty()) {
      return Response.status(Response.Status.NOT_FOUND);
    }
    long binMillis = interval * 1000L;
    long spanStart = remaining.firstKey();
    long spanLength = SPAN_MILLIS;
    long dataEnd = remaining.lastKey() + 1;
    if (binMillis > 0) {
      spanStart = from + (spanStart - from) / binMillis * binMillis;
      spanLength = Math.max(1, SPAN_MILLIS / binMillis) * binMillis;
      dataEnd = from + ((dataEnd - 1 - from) / binMillis + 1) * binMillis;
    }
    long spanEnd = Math.min(Math.min(spanStart + spanLength, dataEnd), end + 1);
    NavigableMap<Long, Sample> span = remaining.subMap(spanStart, true, spanEnd, false);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream data = new DataOutputStream(bytes);
    if (leads != null) {
      writeValues(span, leads, data);
    } else if (binMillis == 0) {
      for (Sample sample : span.values()) {
        data.writeByte(heartRateByte(sample.heartRate));
      }
    } else {
      for (long bin = spanStart; bin < spanEnd; bin += binMillis) {
        Collection<Sample> inBin = span.subMap(bin, Math.min(bin + binMillis, spanEnd)).values();
        data.writeByte(heartRateByte(inBin.isEmpty() ? 0
            : Math.round(inBin.stream().mapToInt(sample -> sample.heartRate).average().getAsDouble())));
      }
    }
    Response.ResponseBuilder response = Response.ok(bytes.toByteArray())
        .header("X-MLNX-ECG-Token", String.valueOf(spanEnd))
        .header("X-MLNX-Patient-ID", patientId)
        .header("X-MLNX-ECG-Start", spanStart)
        .header("X-MLNX-ECG-End", spanEnd - 1);
    return leads == null ? response : response.header("X-MLNX-ECG-Lead", EcgLead.join(leads));
  }

  static void writeValues(Map<Long, Sample> span, List<EcgLead> leads, DataOutputStream data) throws IOException {
    for (Sample sample : span.values()) {
      for (EcgLead lead : leads) {
        data.writeShort(sample.values[lead.ordinal()]);
      }
    }
  }

  private static int heartRateByte(long heartRate) {
    return (int) Math.max(0, Math.min(255, heartRate));
  }

  @GET
  @javax.ws.rs.Path("file/listFile/{patientId}")
  @Produces(MediaType.APPLICATION_JSON)
  public String listFiles(@PathParam("patientId") int patientId, @HeaderParam("X-MLNX-ECG-Start") long start,
      @HeaderParam("X-MLNX-ECG-End") long end) throws IOException {
    List<ImportFile> files = new ArrayList<>();
    Path folder = fileFolder.resolve(String.valueOf(patientId));
    if (Files.isDirectory(folder)) {
      try (DirectoryStream<Path> csvFiles = Files.newDirectoryStream(folder, "*-*.csv")) {
        for (Path csv : csvFiles) {
          String name = csv.getFileName().toString().replace(".csv", "");
          String[] window = name.split("-");
          if (Long.parseLong(window[0]) <= end && Long.parseLong(window[1]) >= start) {
            ImportFile file = new ImportFile();
            file.setName(name);
            files.add(file);
          }
        }
      }
    }
    files.sort(Comparator.comparing(file -> Long.valueOf(file.getName().split("-")[0])));
    return JSON.std.asString(files);
  }

  @GET
  @javax.ws.rs.Path("file/importCsv/{patientId}")
  @Produces(MediaType.TEXT_PLAIN)
  public String importCsv(@PathParam("patientId") int patientId, @HeaderParam("X-MLNX-ECG-Start") long start,
      @HeaderParam("X-MLNX-ECG-End") long end) throws IOException {
    Path csv = file(patientId, start + "-" + end, ".csv");
    if (!Files.isRegularFile(csv)) {
      return "false";
    }
    readCsv(csv).forEach((time, sample) -> store(patientId, time, sample));
    return "true";
  }

  @GET
  @javax.ws.rs.Path("file/exportCsv/{patientId}")
  @Produces(MediaType.TEXT_PLAIN)
  public String exportCsv(@PathParam("patientId") int patientId, @HeaderParam("X-MLNX-ECG-Start") long start,
      @HeaderParam("X-MLNX-ECG-End") long end) throws IOException {
    NavigableMap<Long, Sample> window = stored(patientId, start, end);
    if (window.isEmpty()) {
      return "false";
    }
    StringBuilder csv = new StringBuilder("time,heartRate");
    for (EcgLead lead : EcgLead.values()) {
      csv.append(',').append(lead.name());
    }
    window.forEach((time, sample) -> {
      csv.append('\n').append(time).append(',').append(sample.heartRate);
      for (short value : sample.values) {
        csv.append(',').append(value);
      }
    });
    Files.write(file(patientId, start + "-" + end, ".csv"), csv.append('\n').toString().getBytes());
    return "true";
  }

  /**
   * Writes the window as the ECG answers carry it, with every lead, to a ".ecg" file.
   */
  @GET
  @javax.ws.rs.Path("file/export/{patientId}")
  @Produces(MediaType.TEXT_PLAIN)
  public String export(@PathParam("patientId") int patientId, @HeaderParam("X-MLNX-ECG-Start") long start,
      @HeaderParam("X-MLNX-ECG-End") long end) throws IOException {
    NavigableMap<Long, Sample> window = stored(patientId, start, end);
    if (window.isEmpty()) {
      return "false";
    }
    try (OutputStream out = Files.newOutputStream(file(patientId, start + "-" + end, ".ecg"))) {
      writeValues(window, Arrays.asList(EcgLead.values()), new DataOutputStream(out));
    }
    return "true";
  }
}
