/*
 * Tests Convert2SWFClient against a throwaway local HTTP or HTTPS server that answers each request
 * with that request's own path and query. The assertions can therefore compare the URL the client
 * built with the reply it returns. Standard output is swapped for a buffer before each test and
 * restored afterwards, so tests can also check what the client prints.
 */
package com.cylebex;

import static org.junit.Assert.*;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import javax.net.ssl.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class Convert2SWFClientTest {
  /**
   * Port 0 lets the system choose a free port, and the loopback address keeps the server local to
   * the machine.
   */
  private static final InetSocketAddress LOOPBACK
    = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  /**
   * Holds the real standard output so restore can put it back after the test.
   */
  private final PrintStream stdout = System.out;
  private HttpServer server;

  @Before public void captureOut(){
    // Autoflush sends printed text into out at once, so assertions see it without an explicit
    // flush.
    System.setOut(new PrintStream(out, true));
  }

  @After public void restore(){
    System.setOut(stdout);
    // The server is null in tests that never call start, such as the usage and getParamValue
    // tests.
    if(server!=null) server.stop(0);
  }

  /** Answers every request with status and its path and query. */
  private String start(HttpServer s, int status){
    server = s;
    s.createContext("/", ex -> {
      // The request URI keeps the query as it was sent, for example
      // "/convert2swf?source=a+b%26c.doc&flag=1&", so the reply reveals exactly how the client
      // encoded it.
      byte[] body = ex.getRequestURI().toString().getBytes("UTF-8");
      ex.sendResponseHeaders(status, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    s.start();
    return "localhost:" + s.getAddress().getPort();
  }

  @Test public void mainWithoutArgumentsPrintsUsage(){
    Convert2SWFClient.main(new String[0]);
    assertTrue(out.toString().startsWith("Usage: java -jar convert2swfclient.jar"));
  }

  @Test public void requestOverHttpForwardsArgumentsAndPrintsReply() throws Exception {
    String host = start(HttpServer.create(LOOPBACK, 0), 200);
    String reply = Convert2SWFClient.sendRequest(
      new String[]{"proxyserver=" + host, "Source=a b&c.doc", "flag", "=x"});
    // The expected URL shows the traced rules: "Source" is lowercased, the space becomes "+" and
    // "&" becomes "%26". The bare "flag" becomes flag=1, "=x" with an empty name is dropped,
    // proxyserver is not forwarded, and every pair ends with "&".
    assertEquals("/convert2swf?source=a+b%26c.doc&flag=1&", reply);
    assertEquals(reply, out.toString());

    reply = Convert2SWFClient.sendRequest(
      new String[]{"proxyserver=http://" + host + "/", "scriptname=other", "x=1"}, false);
    // A scheme and a trailing slash in proxyserver are accepted, and scriptname replaces the
    // default path instead of being forwarded.
    assertEquals("/other?x=1&", reply);
  }

  @Test public void requestOverHttps() throws Exception {
    File ks = new File(tmp.getRoot(), "ks.p12");
    // Uses keytool from the running JDK to make a self-signed RSA key whose name and SAN are
    // localhost, so hostname checks against localhost succeed.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
      "-keyalg", "RSA", "-alias", "test", "-dname", "CN=localhost",
      "-ext", "SAN=dns:localhost", "-keystore", ks.getPath(), "-storepass", "secret").inheritIO().start();
    assertEquals(0, p.waitFor());
    KeyStore store = KeyStore.getInstance(ks, "secret".toCharArray());
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(store, "secret".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // The same keystore serves as the trust store, so the client accepts the self-signed
    // certificate.
    tmf.init(store);
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    // This default applies JVM-wide to HTTPS connections opened after this call.
    HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    HttpsServer s = HttpsServer.create(LOOPBACK, 0);
    s.setHttpsConfigurator(new HttpsConfigurator(ctx));

    String host = start(s, 200);
    String reply = Convert2SWFClient.sendRequest(new String[]{"proxyserver=https://" + host, "source=a.doc"});
    assertEquals("/convert2swf?source=a.doc&", reply);
    assertEquals(reply, out.toString());
  }

  @Test public void busyServerGivesBusy() throws Exception {
    String host = start(HttpServer.create(LOOPBACK, 0), 503);
    assertEquals("busy\n", Convert2SWFClient.sendRequest(new String[]{"proxyserver=" + host}, false));
    // A 503 reply is expected to give "busy\n" and print nothing.
    assertEquals("", out.toString());
  }

  @Test public void failingServerGivesTheError() throws Exception {
    String host = start(HttpServer.create(LOOPBACK, 0), 500);
    String reply = Convert2SWFClient.sendRequest(new String[]{"proxyserver=" + host}, false);
    assertTrue(reply, reply.startsWith("\njava.io.IOException"));
  }

  @Test public void getParamValueSplitsAtTheFirstDelimiter(){
    // The name before the first delimiter is lowercased, and the rest, including any further "=",
    // is the value.
    assertArrayEquals(new String[]{"source", "a=b"}, Convert2SWFClient.getParamValue("Source=a=b", "="));
    assertArrayEquals(new String[]{"x", ""}, Convert2SWFClient.getParamValue("x=", "="));
    assertArrayEquals(new String[]{"a", "b"}, Convert2SWFClient.getParamValue("a::b", "::"));
    // Without a delimiter, the name keeps its case and the value is "1", which is how "flag"
    // became flag=1 above.
    assertArrayEquals(new String[]{"Flag", "1"}, Convert2SWFClient.getParamValue("Flag", "="));
    assertArrayEquals(new String[]{"", ""}, Convert2SWFClient.getParamValue(null, "="));
    assertArrayEquals(new String[]{"", ""}, Convert2SWFClient.getParamValue("", "="));
  }
}
