/*
 * Wraps a JAX-RS client around the server's REST service so that callers can work with patients,
 * devices, events, annotations, groups and files as Java objects. Every request is resolved
 * against one service root that is built once from the configuration. Calls that return domain
 * objects fall into two styles. XML calls let JAX-RS map the body and turn transport failures into
 * IOException and HTTP errors into ServerProcessingException, or into null where the server
 * answers 404 or 401. JSON calls write the body and read the reply as strings with Jackson jr.
 * After close(), every call that checks first fails with IllegalStateException.
 */
package com.tordatia.pms.client;

import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.ob.JSONObjectException;
import com.tordatia.pms.client.data.EcgRequestBuilder;
import com.tordatia.pms.client.data.HeartRateRequestBuilder;
import com.tordatia.pms.client.data.RealTimeEcgRequestBuilder;
import com.tordatia.pms.core.Annotation;
import com.tordatia.pms.core.Device;
import com.tordatia.pms.core.Group;
import com.tordatia.pms.core.Patient;
import com.tordatia.pms.core.PatientEcgAnnottedEvent;
import com.tordatia.pms.core.PatientEvent;
import com.tordatia.pms.core.PatientGroup;
import com.tordatia.pms.core.User;
import com.tordatia.pms.pojo.ImportFile;
import com.tordatia.pms.pojo.ResponseRegisterUser;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;

/**
 * Instances come only from DataClientBuilder.build, which passes in a private copy of the
 * configuration, so later changes to the builder do not reach an existing client.
 */
public class DataClient {
  private final ResteasyClient restClient;
  private final DataClientConfig config;
  /**
   * Resolved once in the constructor; all request paths below are relative to it, for example
   * "patients/5" under the root URL.
   */
  private final WebTarget serviceRoot;

  DataClient(ResteasyClient restClient, DataClientConfig config) {
    this.restClient = restClient;
    this.config = config;
    serviceRoot = restClient.target(config.getServiceRootUrl());
  }

  /**
   * Closes the underlying REST client; later calls that go through abortIfClosed throw instead of
   * attempting a request.
   */
  public void close() {
    this.restClient.close();
  }

  /**
   * Guard run at the start of the public calls so a closed client fails fast with
   * IllegalStateException rather than inside the HTTP engine.
   */
  private void abortIfClosed() {
    if (this.restClient.isClosed()) {
      throw new IllegalStateException("Client has been closed");
    }
  }

  public User logIn() throws ServerProcessingException, IOException {
    abortIfClosed();
    // With no configured user there is nothing to send, so the method returns null without
    // contacting the server.
    if (config.userId == null)
      return null;
    User login = new User();
    login.setId(config.userId);
    login.setPassword(config.password);
    WebTarget target = this.serviceRoot.path("login");
    try {
      // Posts the configured id and password as XML to "login"; on success the server's User is
      // returned.
      return target.request().post(Entity.xml(login), User.class);
    } catch (WebApplicationException e) {
      // A rejected login is reported as null, not as an exception; any other HTTP error carries
      // its response in ServerProcessingException.
      if (e.getResponse().getStatusInfo() == Response.Status.UNAUTHORIZED) {
        return null;
      }
      throw new ServerProcessingException(e.getResponse());
    } catch (ProcessingException e) {
      throw new IOException(e);
    }
  }

  public Patient getPatientById(int patientId) throws ServerProcessingException, IOException {
    abortIfClosed();
    WebTarget target = serviceRoot.path(String.format("patients/%d", patientId));
    try {
      return target.request(MediaType.APPLICATION_XML_TYPE).get(Patient.class);
    } catch (WebApplicationException e) {
      // A missing patient yields null, so callers must check the result instead of catching an
      // exception.
      if (e.getResponse().getStatusInfo() == Response.Status.NOT_FOUND) {
        return null;
      }
      throw new ServerProcessingException(e.getResponse());
    } catch (ProcessingException e) {
      throw new IOException(e);
    }
  }

  public List<Patient> getAllPatients() throws ServerProcessingException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("patients");
    try {
      return target.request(MediaType.APPLICATION_XML_TYPE).get(new GenericType<List<Patient>>() {});
    } catch (WebApplicationException e) {
      throw new ServerProcessingException(e.getResponse());
    } catch (ProcessingException e) {
      throw new IOException(e);
    }
  }

  public List<Patient> getPatientsWithRealTimeEcg() throws ServerProcessingException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("rtecg");
    try {
      return target.request(MediaType.APPLICATION_XML_TYPE).get(new GenericType<List<Patient>>() {});
    } catch (WebApplicationException e) {
      throw new ServerProcessingException(e.getResponse());
    } catch (ProcessingException e) {
      throw new IOException(e);
    }
  }

  public List<PatientEvent> getPatientEvents(int patientId, Date startTimestamp, Date endTimestamp)
      throws ServerProcessingException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path(String.format("patients/%d/events", patientId));
    try {
      // The time range is sent as epoch milliseconds in two request headers rather than as query
      // parameters; a null Date throws NullPointerException before any request is made.
      return target.request(MediaType.APPLICATION_XML_TYPE).header("X-MLNX-ECG-Start", startTimestamp.getTime())
          .header("X-MLNX-ECG-End", endTimestamp.getTime()).get(new GenericType<List<PatientEvent>>() {});
    } catch (WebApplicationException e) {
      throw new ServerProcessingException(e.getResponse());
    } catch (ProcessingException e) {
      throw new IOException(e);
    }
  }

  public Device getDeviceById(String deviceId) throws ServerProcessingException, IOException {
    abortIfClosed();
    WebTarget target = serviceRoot.path(String.format("devices/%s", deviceId));
    try {
      return target.request(MediaType.APPLICATION_XML_TYPE).get(Device.class);
    } catch (WebApplicationException e) {
      if (e.getResponse().getStatusInfo() == Response.Status.NOT_FOUND) {
        return null;
      }
      throw new ServerProcessingException(e.getResponse());
    } catch (ProcessingException e) {
      throw new IOException(e);
    }
  }

  public List<Device> getAllDevices() throws ServerProcessingException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("devices");
    try {
      return target.request(MediaType.APPLICATION_XML_TYPE).get(new GenericType<List<Device>>() {});
    } catch (WebApplicationException e) {
      throw new ServerProcessingException(e.getResponse());
    } catch (ProcessingException e) {
      throw new IOException(e);
    }
  }

  public List<Device> getOnlineDevices() throws ServerProcessingException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("devices/online");
    try {
      return target.request(MediaType.APPLICATION_XML_TYPE).get(new GenericType<List<Device>>() {});
    } catch (WebApplicationException e) {
      throw new ServerProcessingException(e.getResponse());
    } catch (ProcessingException e) {
      throw new IOException(e);
    }
  }

  public void configureDevice(Device device) throws ServerProcessingException, IOException {
    abortIfClosed();
    // The device id is inserted into the path unescaped by String.format, e.g. id "A1" gives
    // "devices/A1".
    WebTarget target = this.serviceRoot.path(String.format("devices/%s", device.getId()));
    try {
      // Uses PUT with the device as XML; only status 200 counts as success, and any other status
      // is thrown together with the raw response.
      Response response = target.request().put(Entity.xml(device));
      if (response.getStatus() != Response.Status.OK.getStatusCode()) {
        throw new ServerProcessingException(response);
      }
      response.close();
    } catch (ProcessingException e) {
      throw new IOException(e);
    }
  }

  public void postAnnotation(Annotation annotation) throws ServerProcessingException, IOException {
    abortIfClosed();
    WebTarget target = serviceRoot.path("annotations");
    try {
      Response response = target.request().post(Entity.xml(annotation));
      // Creation is confirmed only by 201 Created; a 200 or other status is treated as a failure.
      if (response.getStatus() != Response.Status.CREATED.getStatusCode()) {
        throw new ServerProcessingException(response);
      }
      response.close();
    } catch (ProcessingException e) {
      throw new IOException(e);
    }
  }

  /**
   * Request builders receive the shared service root and build their own paths from it; this
   * method only checks that the client is still open.
   */
  public RealTimeEcgRequestBuilder realTimeEcg() {
    abortIfClosed();
    return new RealTimeEcgRequestBuilder(serviceRoot);
  }

  public EcgRequestBuilder ecg() {
    abortIfClosed();
    return new EcgRequestBuilder(serviceRoot);
  }

  public HeartRateRequestBuilder heartRates() {
    abortIfClosed();
    return new HeartRateRequestBuilder(serviceRoot);
  }

  public ResponseRegisterUser registUser(User user) throws ServerProcessingException, IOException {
    abortIfClosed();
    // A user without an id is not sent; the method returns null instead.
    if (user.getId() == null)
      return null;
    WebTarget target = this.serviceRoot.path("regist");
    // The user is serialized to a JSON string by Jackson jr and the reply is read as a raw string,
    // then bound to ResponseRegisterUser. HTTP errors are not caught here, so they reach the
    // caller as unchecked JAX-RS exceptions.
    String jsonResponse = target.request(MediaType.APPLICATION_JSON_TYPE)
        .post(Entity.json(JSON.std.asString(user)), String.class);
    return JSON.std.beanFrom(ResponseRegisterUser.class, jsonResponse);
  }

  public Group addGroup(Group group) throws JSONObjectException, IOException {
    abortIfClosed();
    // The group add, modify and delete calls share one pattern: post the whole Group as JSON to
    // its own path and parse the Group the server returns.
    WebTarget target = this.serviceRoot.path("group/add");
    String jsonResponse = target.request(MediaType.APPLICATION_JSON_TYPE)
        .post(Entity.json(JSON.std.asString(group)), String.class);
    return JSON.std.beanFrom(Group.class, jsonResponse);

  }

  public Group modifyGroup(Group group) throws JSONObjectException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("group/modify");
    String jsonResponse = target.request(MediaType.APPLICATION_JSON_TYPE)
        .post(Entity.json(JSON.std.asString(group)), String.class);
    return JSON.std.beanFrom(Group.class, jsonResponse);
  }

  public Group deleteGroup(Group group) throws JSONObjectException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("group/delete");
    String jsonResponse = target.request(MediaType.APPLICATION_JSON_TYPE)
        .post(Entity.json(JSON.std.asString(group)), String.class);
    return JSON.std.beanFrom(Group.class, jsonResponse);

  }

  public List<Patient> searchPatient(Patient patient) throws JSONObjectException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("patientGroup/searchPatient");
    String jsonResponse = target.request(MediaType.APPLICATION_JSON_TYPE)
        .post(Entity.json(JSON.std.asString(patient)), String.class);
    // The search criteria travel as a Patient object, and the reply is parsed as a JSON array of
    // patients.
    return JSON.std.listOfFrom(Patient.class, jsonResponse);

  }

  public PatientGroup addPatientGroup(PatientGroup patientGroup) throws JSONObjectException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("patientGroup/add");
    String jsonResponse = target.request(MediaType.APPLICATION_JSON_TYPE)
        .post(Entity.json(JSON.std.asString(patientGroup)), String.class);
    return JSON.std.beanFrom(PatientGroup.class, jsonResponse);

  }

  public PatientGroup deletePatientGroup(PatientGroup patientGroup) throws JSONObjectException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("patientGroup/delete");
    String jsonResponse = target.request(MediaType.APPLICATION_JSON_TYPE)
        .post(Entity.json(JSON.std.asString(patientGroup)), String.class);
    return JSON.std.beanFrom(PatientGroup.class, jsonResponse);

  }

  public Patient addPatient(Patient patient) throws JSONObjectException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("patientGroup/addPatient");
    String jsonResponse = target.request(MediaType.APPLICATION_JSON_TYPE)
        .post(Entity.json(JSON.std.asString(patient)), String.class);
    return JSON.std.beanFrom(Patient.class, jsonResponse);

  }

  public Patient modifyPatient(Patient patient) throws JSONObjectException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("patientGroup/modifyPatient");
    String jsonResponse = target.request(MediaType.APPLICATION_JSON_TYPE)
        .post(Entity.json(JSON.std.asString(patient)), String.class);
    return JSON.std.beanFrom(Patient.class, jsonResponse);

  }

  public List<Patient> seachGroupPatients(Long groupId) throws JSONObjectException, IOException {
    abortIfClosed();
    // The id is unboxed by Long.toString, so a null groupId throws NullPointerException; for 7 the
    // path is "patientGroup/seachGroupPatients/7".
    WebTarget target = this.serviceRoot.path(String.format("patientGroup/seachGroupPatients/%s",Long.toString(groupId)));
    String jsonResponse = target.request(MediaType.APPLICATION_JSON_TYPE)
        .get(String.class);
    return JSON.std.listOfFrom(Patient.class, jsonResponse);

  }

  public List<Device> seachGroupOnlinePatients(List<Integer> patientIds) throws JSONObjectException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("patientGroup/seachGroupOnlinePatients");
    // The patient ids are posted as a JSON array, and the server answers with the matching
    // devices, not with patients.
    String jsonResponse = target.request(MediaType.APPLICATION_JSON_TYPE)
        .post(Entity.json(JSON.std.asString(patientIds)), String.class);
    return JSON.std.listOfFrom(Device.class, jsonResponse);

  }

  public List<Group> getAllGroups() throws JSONObjectException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("group");
    String jsonResponse = target.request(MediaType.APPLICATION_JSON_TYPE)
        .get(String.class);

    return JSON.std.listOfFrom(Group.class, jsonResponse);

  }

  public boolean exportCsv(int patientId, Date startTimestamp, Date endTimestamp)
      throws JSONObjectException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path(String.format("file/exportCsv/%d", patientId));

    // Returns the server's boolean answer for an export over the given time range, with the same
    // millisecond headers as getPatientEvents.
    return target.request().header("X-MLNX-ECG-Start", startTimestamp.getTime())
        .header("X-MLNX-ECG-End", endTimestamp.getTime())
        .get(Boolean.class);

  }

  public boolean export(int patientId, Date startTimestamp, Date endTimestamp) throws JSONObjectException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path(String.format("file/export/%d", patientId));
   return target.request().header("X-MLNX-ECG-Start", startTimestamp.getTime())
        .header("X-MLNX-ECG-End", endTimestamp.getTime())
        .get(Boolean.class);

  }

  public boolean importCsv(int patientId,String fileName) throws JSONObjectException,IOException{
    abortIfClosed();
    // The file name must start with two dash-separated epoch-millisecond values. For
    // "1000-2000.csv", strs[0] is "1000" and strs[1] is "2000.csv", which fails Long.parseLong
    // with NumberFormatException; a plain "1000-2000" gives start 1000 and end 2000. A name
    // without a dash throws ArrayIndexOutOfBoundsException.
    String[] strs = fileName.split("-");
    Date startTimestamp = new Date(Long.parseLong(strs[0]));
    Date endTimestamp = new Date(Long.parseLong(strs[1]));
    WebTarget target = this.serviceRoot.path(String.format("file/importCsv/%d", patientId));

    // The parsed bounds go back out as the same start and end headers; the file name itself is not
    // sent.
    return target.request().header("X-MLNX-ECG-Start", startTimestamp.getTime())
    .header("X-MLNX-ECG-End", endTimestamp.getTime())
    .get(Boolean.class);

  }

  public List<ImportFile> listFiles(int patientId,Date startTimestamp,Date endTimestamp) throws JSONObjectException,IOException{
    WebTarget target = this.serviceRoot.path(String.format("file/listFile/%d", patientId));

    String jsonResponse = target.request(MediaType.APPLICATION_JSON_TYPE).header("X-MLNX-ECG-Start", startTimestamp.getTime())
        .header("X-MLNX-ECG-End", endTimestamp.getTime())
      .get(String.class);
    // Parses the JSON array of file descriptions that the server holds for this patient and time
    // range.
    return JSON.std.listOfFrom(ImportFile.class, jsonResponse);

  }

  public boolean isConnect() throws JSONObjectException,IOException{
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("isConnect");
   // GETs "isConnect" and returns the server's boolean; a transport failure surfaces as an
   // unchecked ProcessingException rather than as false.
   return target.request().get(Boolean.class);
  }

  public boolean savePatientEcgAnnotateEvent(int pid ,String deviceId,Date date) throws JSONObjectException,IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path(String.format("patientEvent/annotate/%d",pid));
    // Only a start timestamp header is sent. The device id goes through JSON.std.asString, so it
    // is posted as a quoted JSON string, and the reply is parsed as a JSON boolean.
    String jsonResponse =  target.request(MediaType.APPLICATION_JSON_TYPE).header("X-MLNX-ECG-Start",date.getTime())
    .post(Entity.json(JSON.std.asString(deviceId)), String.class);
   return JSON.std.beanFrom(Boolean.class,jsonResponse);
  }

  /*find all PatientEcgAnnotateEvent by time */
  public List<PatientEcgAnnottedEvent> findPatientEcgAnnotateEvent(int patientId, Date startTimestamp,
      Date endTimestamp) throws JSONObjectException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path(String.format("patientEvent/%d/annotate", patientId));
    // Sends the time range as start and end millisecond headers and parses the reply as a JSON
    // array of annotated events.
    String response = target.request(MediaType.APPLICATION_JSON_TYPE).header("X-MLNX-ECG-Start", startTimestamp.getTime())
        .header("X-MLNX-ECG-End", endTimestamp.getTime()).get(String.class);
    return JSON.std.listOfFrom(PatientEcgAnnottedEvent.class, response);
  }

  public Annotation getAnnotation(int patientId,Date date){
    abortIfClosed();
    WebTarget target = this.serviceRoot.path(String.format("annotations/get/%d",patientId));
    // Looks up one annotation by patient and a single time sent as the start header; unlike
    // getPatientById, HTTP errors are not translated.
    return target.request(MediaType.APPLICATION_XML_TYPE).header("X-MLNX-ECG-Start",date.getTime()).get(Annotation.class);
  }

  public String configureDevicePatient(Device device) throws ServerProcessingException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path(String.format("devices/config/%s", device.getId()));
    try {
      // Posts the device as JSON to "devices/config/{id}" and returns the server's reply body
      // unparsed; only transport failures are wrapped in IOException.
      return target.request(MediaType.APPLICATION_JSON_TYPE).post(Entity.json(JSON.std.asString(device)), String.class);
    } catch (ProcessingException e) {
      throw new IOException(e);
    }
  }

  public String upload() throws ServerProcessingException, IOException {
    abortIfClosed();
    WebTarget target = this.serviceRoot.path("/UI/info");
    try {
      // Returns the body of "/UI/info" as plain text.
      return target.request().get(String.class);
    } catch (ProcessingException e) {
      throw new IOException(e);
    }
  }
}
