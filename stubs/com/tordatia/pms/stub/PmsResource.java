/*
 * Part of the stand-in for the patient monitoring server (see StubServer): users, patients,
 * devices, groups, annotations and patient events, kept in memory.
 */
package com.tordatia.pms.stub;

import com.fasterxml.jackson.jr.ob.JSON;
import com.tordatia.pms.core.Annotation;
import com.tordatia.pms.core.Device;
import com.tordatia.pms.core.Group;
import com.tordatia.pms.core.Patient;
import com.tordatia.pms.core.PatientEcgAnnottedEvent;
import com.tordatia.pms.core.PatientEvent;
import com.tordatia.pms.core.PatientGroup;
import com.tordatia.pms.core.Permission;
import com.tordatia.pms.core.User;
import com.tordatia.pms.pojo.ResponseRegisterUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("")
public class PmsResource {
  private final Map<String, User> users = new LinkedHashMap<>();
  private final Map<Integer, Patient> patients = new LinkedHashMap<>();
  private final Map<String, Device> devices = new LinkedHashMap<>();
  private final Map<Long, Group> groups = new LinkedHashMap<>();
  private final Map<Long, Set<Integer>> groupPatients = new HashMap<>();
  private final Map<String, Annotation> annotations = new HashMap<>();
  private final List<PatientEvent> events = new ArrayList<>();
  private long lastGroupId;

  /**
   * Reads the starting data, in the form that stubs/stub-data.txt describes.
   */
  PmsResource(List<String> dataLines) {
    for (String line : dataLines) {
      String[] fields = line.trim().split("\\s+");
      if (fields[0].isEmpty() || fields[0].startsWith("#")) {
        continue;
      }
      switch (fields[0]) {
        case "user":
          User user = new User();
          user.setId(fields[1]);
          user.setPassword(fields[2]);
          for (int i = 3; i < fields.length; i++) {
            String[] grant = fields[i].split(":");
            int patientId = Integer.parseInt(grant[0]);
            for (String name : grant[1].split(",")) {
              if (patientId == 0) {
                Permission.setGeneralPermission(user.getPermissions(), Permission.valueOf(name));
              } else {
                Permission.setPatientPermission(user.getPermissions(), patientId, Permission.valueOf(name));
              }
            }
          }
          users.put(user.getId(), user);
          break;
        case "patient":
          Patient patient = new Patient();
          patient.setId(Integer.valueOf(fields[1]));
          patient.setGender(fields[2]);
          patient.setName(String.join(" ", Arrays.copyOfRange(fields, 3, fields.length)));
          patients.put(patient.getId(), patient);
          break;
        case "device":
          Device device = new Device();
          device.setId(fields[1]);
          device.setPatientId(Integer.valueOf(fields[2]));
          device.setMode(Device.Mode.valueOf(fields[3]));
          device.setPosition(Device.Position.valueOf(fields[4]));
          device.setDataType(Device.DataType.valueOf(fields[5]));
          devices.put(device.getId(), device);
          break;
        default:
          throw new IllegalArgumentException("Unknown record: " + line);
      }
    }
  }

  @POST
  @Path("login")
  @Consumes(MediaType.APPLICATION_XML)
  @Produces(MediaType.APPLICATION_XML)
  public synchronized User logIn(User login) {
    User user = users.get(login.getId());
    if (user == null || !Objects.equals(user.getPassword(), login.getPassword())) {
      throw new NotAuthorizedException("Basic");
    }
    User answer = new User();
    answer.setId(user.getId());
    answer.setPermissions(new HashMap<>(user.getPermissions()));
    return answer;
  }

  @POST
  @Path("regist")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public synchronized String regist(String json) throws IOException {
    Map<String, Object> fields = JSON.std.mapFrom(json);
    String id = (String) fields.get("id");
    ResponseRegisterUser response = new ResponseRegisterUser();
    if (users.containsKey(id)) {
      response.setMessage(String.format("User %s already exists", id));
    } else {
      User user = new User();
      user.setId(id);
      user.setPassword((String) fields.get("password"));
      // JSON keeps the permission map's keys as text.
      Object permissions = fields.get("permissions");
      if (permissions instanceof Map) {
        for (Map.Entry<?, ?> grant : ((Map<?, ?>) permissions).entrySet()) {
          user.getPermissions().put(Integer.valueOf(grant.getKey().toString()), ((Number) grant.getValue()).longValue());
        }
      }
      users.put(id, user);
      response.setRegistered(true);
    }
    return JSON.std.asString(response);
  }

  @GET
  @Path("patients")
  @Produces(MediaType.APPLICATION_XML)
  public synchronized List<Patient> getAllPatients() {
    return new ArrayList<>(patients.values());
  }

  @GET
  @Path("patients/{id}")
  @Produces(MediaType.APPLICATION_XML)
  public synchronized Patient getPatient(@PathParam("id") int id) {
    return found(patients.get(id));
  }

  @POST
  @Path("patientGroup/addPatient")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public synchronized String addPatient(String json) throws IOException {
    Patient patient = JSON.std.beanFrom(Patient.class, json);
    int id = 1;
    for (Integer existing : patients.keySet()) {
      id = Math.max(id, existing + 1);
    }
    patient.setId(id);
    patients.put(id, patient);
    return JSON.std.asString(patient);
  }

  @POST
  @Path("patientGroup/modifyPatient")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public synchronized String modifyPatient(String json) throws IOException {
    Patient patient = JSON.std.beanFrom(Patient.class, json);
    found(patients.get(patient.getId()));
    patients.put(patient.getId(), patient);
    return JSON.std.asString(patient);
  }

  /**
   * The patients that match every field set in the given one.
   */
  @POST
  @Path("patientGroup/searchPatient")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public synchronized String searchPatient(String json) throws IOException {
    Patient query = JSON.std.beanFrom(Patient.class, json);
    List<Patient> result = new ArrayList<>();
    for (Patient patient : patients.values()) {
      if (matches(query.getId(), patient.getId()) && matches(query.getName(), patient.getName())
          && matches(query.getGender(), patient.getGender())) {
        result.add(patient);
      }
    }
    return JSON.std.asString(result);
  }

  private static boolean matches(Object wanted, Object value) {
    return wanted == null || wanted.equals(value);
  }

  @GET
  @Path("devices")
  @Produces(MediaType.APPLICATION_XML)
  public synchronized List<Device> getAllDevices() {
    return new ArrayList<>(devices.values());
  }

  @GET
  @Path("devices/{id}")
  @Produces(MediaType.APPLICATION_XML)
  public synchronized Device getDevice(@PathParam("id") String id) {
    return found(devices.get(id));
  }

  @PUT
  @Path("devices/{id}")
  @Consumes(MediaType.APPLICATION_XML)
  public synchronized Response configureDevice(@PathParam("id") String id, Device device) {
    device.setId(id);
    devices.put(id, device);
    return Response.ok().build();
  }

  @POST
  @Path("devices/config/{id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public synchronized String configureDevicePatient(@PathParam("id") String id, String json) throws IOException {
    Device device = found(devices.get(id));
    device.setPatientId(JSON.std.beanFrom(Device.class, json).getPatientId());
    return JSON.std.asString(device);
  }

  @GET
  @Path("group")
  @Produces(MediaType.APPLICATION_JSON)
  public synchronized String getAllGroups() throws IOException {
    return JSON.std.asString(new ArrayList<>(groups.values()));
  }

  @POST
  @Path("group/add")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public synchronized String addGroup(String json) throws IOException {
    Group group = JSON.std.beanFrom(Group.class, json);
    group.setId(++lastGroupId);
    groups.put(group.getId(), group);
    groupPatients.put(group.getId(), new LinkedHashSet<>());
    return JSON.std.asString(group);
  }

  @POST
  @Path("group/modify")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public synchronized String modifyGroup(String json) throws IOException {
    Group group = JSON.std.beanFrom(Group.class, json);
    found(groups.get(group.getId())).setName(group.getName());
    return JSON.std.asString(groups.get(group.getId()));
  }

  @POST
  @Path("group/delete")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public synchronized String deleteGroup(String json) throws IOException {
    Long id = JSON.std.beanFrom(Group.class, json).getId();
    Group group = found(groups.remove(id));
    groupPatients.remove(id);
    return JSON.std.asString(group);
  }

  @POST
  @Path("patientGroup/add")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public synchronized String addPatientGroup(String json) throws IOException {
    PatientGroup patientGroup = JSON.std.beanFrom(PatientGroup.class, json);
    found(patients.get(patientGroup.getPatientId()));
    found(groupPatients.get(patientGroup.getGroupId())).add(patientGroup.getPatientId());
    return JSON.std.asString(patientGroup);
  }

  @POST
  @Path("patientGroup/delete")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public synchronized String deletePatientGroup(String json) throws IOException {
    PatientGroup patientGroup = JSON.std.beanFrom(PatientGroup.class, json);
    found(groupPatients.get(patientGroup.getGroupId())).remove(patientGroup.getPatientId());
    return JSON.std.asString(patientGroup);
  }

  @GET
  @Path("patientGroup/seachGroupPatients/{groupId}")
  @Produces(MediaType.APPLICATION_JSON)
  public synchronized String seachGroupPatients(@PathParam("groupId") long groupId) throws IOException {
    List<Patient> result = new ArrayList<>();
    for (Integer patientId : found(groupPatients.get(groupId))) {
      result.add(patients.get(patientId));
    }
    return JSON.std.asString(result);
  }

  @POST
  @Path("annotations")
  @Consumes(MediaType.APPLICATION_XML)
  public synchronized Response postAnnotation(Annotation annotation) {
    annotations.put(annotationKey(annotation.getPatientId(), annotation.getDateTime().getTime()), annotation);
    return Response.status(Response.Status.CREATED).build();
  }

  @GET
  @Path("annotations/get/{patientId}")
  @Produces(MediaType.APPLICATION_XML)
  public synchronized Annotation getAnnotation(@PathParam("patientId") int patientId,
      @HeaderParam("X-MLNX-ECG-Start") long time) {
    return found(annotations.get(annotationKey(patientId, time)));
  }

  private static String annotationKey(int patientId, long time) {
    return patientId + "@" + time;
  }

  @GET
  @Path("patients/{patientId}/events")
  @Produces(MediaType.APPLICATION_XML)
  public List<PatientEvent> getPatientEvents(@PathParam("patientId") int patientId,
      @HeaderParam("X-MLNX-ECG-Start") long start, @HeaderParam("X-MLNX-ECG-End") long end) {
    return eventsOf(patientId, start, end, null);
  }

  @POST
  @Path("patientEvent/annotate/{patientId}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public String annotate(@PathParam("patientId") int patientId, @HeaderParam("X-MLNX-ECG-Start") long time,
      String json) throws IOException {
    PatientEcgAnnottedEvent event = new PatientEcgAnnottedEvent();
    event.setDeivceId((String) JSON.std.anyFrom(json));
    addEvent(event, patientId, time);
    return JSON.std.asString(true);
  }

  @GET
  @Path("patientEvent/{patientId}/annotate")
  @Produces(MediaType.APPLICATION_JSON)
  public String findAnnotateEvents(@PathParam("patientId") int patientId,
      @HeaderParam("X-MLNX-ECG-Start") long start, @HeaderParam("X-MLNX-ECG-End") long end) throws IOException {
    // jackson-jr reads a Date back only from epoch milliseconds.
    return JSON.std.with(JSON.Feature.WRITE_DATES_AS_TIMESTAMP)
        .asString(eventsOf(patientId, start, end, PatientEvent.Type.ECG_ANNOTATED));
  }

  void addEvent(PatientEvent event, int patientId, long time) {
    event.setPatientId(patientId);
    event.setDateTime(new Date(time));
    synchronized (events) {
      events.add(event);
    }
  }

  private List<PatientEvent> eventsOf(int patientId, long start, long end, PatientEvent.Type type) {
    List<PatientEvent> result = new ArrayList<>();
    synchronized (events) {
      for (PatientEvent event : events) {
        long time = event.getDateTime().getTime();
        if (event.getPatientId() == patientId && start <= time && time <= end
            && (type == null || type == event.getType())) {
          result.add(event);
        }
      }
    }
    return result;
  }

  @GET
  @Path("isConnect")
  @Produces(MediaType.TEXT_PLAIN)
  public String isConnect() {
    return "true";
  }

  @GET
  @Path("UI/info")
  @Produces(MediaType.TEXT_PLAIN)
  public synchronized String info() {
    return String.format("users=%d, patients=%d, devices=%d, groups=%d", users.size(), patients.size(),
        devices.size(), groups.size());
  }

  /**
   * Gives the value, or answers 404 when it is missing.
   */
  static <T> T found(T value) {
    if (value == null) {
      throw new NotFoundException();
    }
    return value;
  }
}
