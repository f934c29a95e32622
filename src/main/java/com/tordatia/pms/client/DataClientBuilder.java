/*
 * Collects connection settings in a private DataClientConfig and turns them into a DataClient.
 * Builder calls set hostname, credentials and protocol, and build() makes the REST client. When
 * HTTPS is on, build() first assembles an Apache HttpClient engine whose TLS trust comes from a
 * truststore on the classpath and which sends basic-auth credentials preemptively to the HTTPS
 * host. The configuration is copied at build time, so one builder can produce several independent
 * clients.
 */
package com.tordatia.pms.client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.jboss.resteasy.client.jaxrs.ClientHttpEngine;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.engines.ApacheHttpClient4Engine;

public class DataClientBuilder {
  private final DataClientConfig config = new DataClientConfig();

  protected DataClientBuilder() {}

  public static DataClientBuilder newBuilder() {
    return new DataClientBuilder();
  }

  /**
   * A null hostname is rejected at once, so build() never formats a URL with "null" as its host.
   */
  public DataClientBuilder withServerHostname(String serverHostname) {
    if (serverHostname == null) {
      throw new NullPointerException("serverHostname");
    }
    this.config.hostname = serverHostname;
    return this;
  }

  /**
   * Passing a user id without a password is rejected, while both null clears the credentials and
   * disables authentication.
   */
  public DataClientBuilder withCredentials(String userId, String password) {
    if (userId != null && password == null) {
      throw new NullPointerException("password");
    }

    this.config.userId = userId;
    this.config.password = password;
    return this;
  }

  public DataClientBuilder disableHttps() {
    this.config.useHttps = false;
    return this;
  }

  public DataClient build() {
    ResteasyClientBuilder restClientBuilder = new ResteasyClientBuilder();

    // Any checked failure while setting up TLS (missing truststore, bad keystore, unknown
    // algorithm) is rethrown unchecked, so build() declares no exceptions; plain HTTP uses
    // RESTEasy's default engine.
    if (this.config.useHttps) {
      try {
        ClientHttpEngine httpsEngine = this.createHttpsEngine();
        restClientBuilder.httpEngine(httpsEngine);
      } catch (Exception e) {
        throw new RuntimeException("Failed to create HTTPS engine", e);
      }
    }

    // The config copy keeps later builder changes from altering the built client.
    return new DataClient(restClientBuilder.build(), this.config.copy());
  }

  private HttpContext createHttpContextWithAuthentication() {
    // Without a user id no authentication context is made, and createHttpsEngine then leaves the
    // engine's default context in place.
    if (this.config.userId == null) {
      return null;
    }

    // Credentials are scoped to the HTTPS host and port only, so they are not offered to other
    // hosts or to the plain HTTP port.
    HttpHost httpsHost = new HttpHost(this.config.hostname, this.config.httpsPort, "https");

    CredentialsProvider credsProvider = new BasicCredentialsProvider();
    credsProvider.setCredentials(new AuthScope(httpsHost.getHostName(), httpsHost.getPort()),
        new UsernamePasswordCredentials(config.userId, config.password));

    AuthCache authCache = new BasicAuthCache();
    // Putting a BasicScheme in the auth cache for this host makes HttpClient send the
    // Authorization header on the first request instead of waiting for a 401 challenge.
    authCache.put(httpsHost, new BasicScheme());

    HttpContext httpContext = new BasicHttpContext();
    httpContext.setAttribute(HttpClientContext.AUTH_CACHE, authCache);
    httpContext.setAttribute(HttpClientContext.CREDS_PROVIDER, credsProvider);
    return httpContext;
  }

  private ClientHttpEngine createHttpsEngine() throws GeneralSecurityException, IOException {
    String trustStoreType = KeyStore.getDefaultType().toLowerCase(Locale.ENGLISH);
    // The resource name follows the JVM's default keystore type, lower-cased; with a default type
    // of JKS the file looked up is "tls/mlnx.truststore.jks".
    String trustStoreResourceName = String.format("tls/mlnx.truststore.%s", trustStoreType);
    DefaultHttpClient client = new DefaultHttpClient();
    HttpContext httpContext = this.createHttpContextWithAuthentication();

    KeyStore trustStore = KeyStore.getInstance(trustStoreType);
    InputStream trustStoreIn =
        Thread.currentThread().getContextClassLoader().getResourceAsStream(trustStoreResourceName);
    // getResourceAsStream returns null rather than throwing when the resource is absent, so the
    // missing truststore is turned into an explicit FileNotFoundException.
    if (trustStoreIn == null) {
      throw new FileNotFoundException(
          String.format("Could not find resource %s in classpath", trustStoreResourceName));
    }
    try {
      trustStore.load(trustStoreIn, null);
    } finally {
      // The stream is closed in finally so it is released even when loading the keystore fails.
      trustStoreIn.close();
    }

    TrustManagerFactory trustManagerFactory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trustManagerFactory.init(trustStore);
    SSLContext sslContext = SSLContext.getInstance("TLS");
    // No key managers are given, so the client presents no certificate; server certificates are
    // checked against the loaded truststore.
    sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
    X509HostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
    SSLSocketFactory sslSocketFactory = new SSLSocketFactory(sslContext, hostnameVerifier);
    // The HTTPS scheme is registered on the configured HTTPS port, so connections to it use this
    // socket factory and its hostname verifier.
    Scheme httpsScheme = new Scheme("https", this.config.httpsPort, sslSocketFactory);
    client.getConnectionManager().getSchemeRegistry().register(httpsScheme);

    // The true flag lets the engine close the HttpClient when it is closed, which ties its
    // lifetime to DataClient.close().
    ApacheHttpClient4Engine httpsEngine = new ApacheHttpClient4Engine(client, true);
    httpsEngine.setHostnameVerifier(hostnameVerifier);
    httpsEngine.setSslContext(sslContext);

    if (httpContext != null) {
      httpsEngine.setHttpContext(httpContext);
    }

    return httpsEngine;
  }

}
