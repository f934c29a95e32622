/*
 * Stand-in for the patient monitoring server, which is not part of this project: it answers
 * DataClient's calls at {https|http}://<host>:{8443|8080}/pms-server/rest from state kept in
 * memory, loaded from stubs/stub-data.txt when it starts. Test code only.
 */
package com.tordatia.pms.stub;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.jboss.resteasy.plugins.server.sun.http.HttpContextBuilder;

public class StubServer {
  static final String REST_PATH = "/pms-server/rest";
  private static final char[] KEYSTORE_PASSWORD = "stubpass".toCharArray();

  private static StubServer running;

  private final PmsResource pms;
  private final EcgResource ecg;
  private final RealTimeResource realTime;

  private StubServer(PmsResource pms, EcgResource ecg, RealTimeResource realTime) {
    this.pms = pms;
    this.ecg = ecg;
    this.realTime = realTime;
  }

  /**
   * Starts a device stand-in that plays the CSV file for the patient that the device is bound
   * to. The returned thread ends when the file does.
   */
  public Thread play(String deviceId, Path csv) throws IOException {
    Thread player = new Thread(new DeviceStandIn(deviceId, csv, pms, ecg, realTime), "device " + deviceId);
    player.setDaemon(true);
    player.start();
    return player;
  }

  /**
   * Stores the samples of a CSV file of the caller's for the patient, as if they had been
   * recorded, and files it so that DataClient.listFiles finds it.
   */
  public String importFile(int patientId, Path csv) throws IOException {
    return ecg.importFile(patientId, csv);
  }

  /**
   * Starts the stand-in once in this JVM, HTTP on 8080 and HTTPS on 8443; later calls return the
   * running one. The settings pms.stub.data and pms.stub.keystore name its files.
   */
  public static synchronized StubServer start() throws Exception {
    if (running != null) {
      return running;
    }
    PmsResource pms = new PmsResource(
        Files.readAllLines(Paths.get(System.getProperty("pms.stub.data", "stubs/stub-data.txt"))));

    EcgResource ecg = new EcgResource();
    RealTimeResource realTime = new RealTimeResource(pms);

    HttpServer http = HttpServer.create(new InetSocketAddress(8080), 0);
    HttpsServer https = HttpsServer.create(new InetSocketAddress(8443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
    for (HttpServer server : new HttpServer[] { http, https }) {
      HttpContextBuilder contextBuilder = new HttpContextBuilder();
      contextBuilder.setPath(REST_PATH);
      contextBuilder.getDeployment().getResources().add(pms);
      contextBuilder.getDeployment().getResources().add(ecg);
      contextBuilder.getDeployment().getResources().add(realTime);
      contextBuilder.bind(server);
      server.setExecutor(Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "pms-stub");
        thread.setDaemon(true);
        return thread;
      }));
      server.start();
    }
    running = new StubServer(pms, ecg, realTime);
    return running;
  }

  private static SSLContext createSslContext() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(
        Paths.get(System.getProperty("pms.stub.keystore", "stubs/tls/stub-server.p12")))) {
      keyStore.load(in, KEYSTORE_PASSWORD);
    }
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagerFactory.init(keyStore, KEYSTORE_PASSWORD);
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
    return sslContext;
  }

  /**
   * Arguments, any number of each: "import PATIENT_ID FILE.csv", and "play DEVICE_ID FILE.csv",
   * which starts a device stand-in.
   */
  public static void main(String[] args) throws Exception {
    StubServer server = start();
    for (int i = 0; i + 2 < args.length; i += 3) {
      if (args[i].equals("import")) {
        String name = server.importFile(Integer.parseInt(args[i + 1]), Paths.get(args[i + 2]));
        System.out.printf("Imported %s for patient %s as %s%n", args[i + 2], args[i + 1], name);
      } else if (args[i].equals("play")) {
        server.play(args[i + 1], Paths.get(args[i + 2]));
        System.out.printf("Device %s plays %s%n", args[i + 1], args[i + 2]);
      } else {
        throw new IllegalArgumentException("Unknown argument: " + args[i]);
      }
    }
    System.out.printf("PMS server stand-in listening on ports 8080 (HTTP) and 8443 (HTTPS) at %s%n", REST_PATH);
    Thread.currentThread().join();
  }
}
