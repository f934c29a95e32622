/*
 * Holds the connection settings shared between DataClientBuilder and DataClient, with defaults for
 * local use, and derives the service root URL from them. copy() lets each built client keep its
 * own snapshot of the settings.
 */
package com.tordatia.pms.client;

class DataClientConfig {
  private static String SERVICE_ROOT_URL = "%s://%s:%d/%s";

  String hostname = "localhost";
  int httpPort = 8080;
  int httpsPort = 8443;
  boolean useHttps = true;
  String restPath = "pms-server/rest";
  String userId;
  String password;

  String getServiceRootUrl() {
    String protocol = this.useHttps ? "https" : "http";
    int port = this.useHttps ? this.httpsPort : this.httpPort;
    return String.format(SERVICE_ROOT_URL, protocol, this.hostname, port, this.restPath);
  }

  DataClientConfig copy() {
    DataClientConfig copy = new DataClientConfig();
    copy.hostname = this.hostname;
    copy.httpPort = this.httpPort;
    copy.httpsPort = this.httpsPort;
    copy.useHttps = this.useHttps;
    copy.restPath = this.restPath;
    copy.userId = this.userId;
    copy.password = this.password;
    return copy;
  }
}
