package us.lanralix.kuku;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Callable;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KukuwebTest {
  private final File files = RuntimeEnvironment.getApplication().getFilesDir();

  /**
   * The socket is closed before the port is used, so the port is only likely to be still free.
   */
  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** Makes dir/kuku.p12 with the JDK's keytool, store and key password "secret". */
  static void keystore(File dir) throws Exception {
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "kuku", "-keyalg", "RSA", "-dname", "CN=localhost",
        "-storetype", "PKCS12", "-keystore", dir + "/kuku.p12", "-storepass", "secret",
        "-keypass", "secret").inheritIO().start();
    // A nonzero exit means no keystore, so the test fails here rather than at the TLS setup.
    assertEquals(0, keytool.waitFor());
  }

  static String read(InputStream in) throws Exception {
    // ISO-8859-1 maps every byte to one char, so binary answers survive the round trip.
    return new String(in.readAllBytes(), ISO_8859_1);
  }

  private String file(String name) throws Exception {
    return new String(Files.readAllBytes(new File(files, name).toPath()), UTF_8);
  }

  private int perlPort() throws Exception {
    // The greedy .* lets the last port= line win, and the match is case-sensitive, so sslPort= is
    // never taken.
    return Integer.parseInt(file("ku.cfg").replaceAll("(?s).*port=(\\d+).*", "$1"));
  }

  /**
   * Polls about 10 s in 100 ms steps; the last call decides, so a condition met at the very end
   * still passes.
   */
  private static boolean waitFor(Callable<Boolean> done) throws Exception {
    for (int i = 0; i < 100 && !done.call(); i++) {
      Thread.sleep(100);
    }
    return done.call();
  }

  @Test
  public void startCopiesInstallStartsPerlAndLoadsIt() throws Exception {
    kukuweb app = Robolectric.buildActivity(kukuweb.class).setup().get();

    assertTrue(new File(files, "install/kuku.kuku").isFile());
    int port = perlPort();
    WebView browser = app.findViewById(R.id.mywebview);
    assertEquals("http://127.0.0.1:" + port, shadowOf(browser).getLastLoadedUrl());
    try (Socket perl = new Socket("127.0.0.1", port)) {
      perl.getOutputStream().write("GET /ftl/x HTTP/1.0\r\n\r\n".getBytes(ISO_8859_1));
      assertTrue(read(perl.getInputStream()).startsWith("HTTP/1.0 200"));
    }
  }

  @Test
  public void failedPerlStartShowsItsMessage() throws Exception {
    // A directory in place of ku.cfg makes the Perl start fail; an answer starting with ':' would
    // be the port of a start that succeeded.
    new File(files, "ku.cfg").mkdirs();
    kukuweb app = Robolectric.buildActivity(kukuweb.class).setup().get();

    assertNull(app.findViewById(R.id.mywebview));
    ViewGroup content = app.findViewById(android.R.id.content);
    String shown = ((TextView) content.getChildAt(0)).getText().toString();
    assertFalse(shown.isEmpty() || shown.startsWith(":"));
  }

  @Test
  public void finishingStopsPerlAndHelper() throws Exception {
    ActivityController<kukuweb> app = Robolectric.buildActivity(kukuweb.class).setup();
    int port = perlPort();
    app.get().finish();
    // Robolectric runs no lifecycle step on finish() alone; pause() drives the activity through
    // onPause.
    app.pause();

    try (Socket perl = new Socket("127.0.0.1", port)) {
      throw new AssertionError("Perl port still open");
    } catch (ConnectException expected) {
    }
    File help = new File(files, "install/help.ftl");
    // After 2.5 s the request must still lie there, since with the helper stopped nothing takes
    // the file away.
    Files.write(help.toPath(), ("get=http://127.0.0.1:" + port + "/\tpage.txt\n").getBytes(UTF_8));
    Thread.sleep(2500);
    assertTrue(help.exists());
  }

  @Test
  public void helperDownloadsWhatHelpFtlAsksAndLogsIt() throws Exception {
    // Four bytes; the lone 0xE9 is not valid UTF-8.
    byte[] latin = "caf\u00e9".getBytes(ISO_8859_1);
    HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    web.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, latin.length);
      exchange.getResponseBody().write(latin);
      exchange.close();
    });
    web.start();
    String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/page";
    String refused = "http://127.0.0.1:" + freePort() + "/";
    Robolectric.buildActivity(kukuweb.class).setup();
    File help = new File(files, "install/help.ftl");
    // A malformed URL, a getb fetch, a get fetch of the same bytes, and a port nobody listens on;
    // each must leave exactly one log line.
    String[] lines = {"get=not a url\tbad.txt", "getb=" + url + "\tlatin.txt",
        "get=" + url + "\tutf.txt", "get=" + refused + "\tnone.txt"};
    try {
      for (int i = 0; i < lines.length; i++) {
        // Each request is written only once the previous one is logged, since the helper takes
        // help.ftl away after handling it.
        Files.write(help.toPath(), (lines[i] + "\n").getBytes(UTF_8));
        int logged = i + 1;
        assertTrue(waitFor(() -> new File(files, "install/help.log").exists()
            && file("install/help.log").split("\n").length == logged));
      }
    } finally {
      web.stop(0);
    }
    assertFalse(help.exists());

    assertArrayEquals(latin, Files.readAllBytes(new File(files, "latin.txt").toPath()));
    // get decodes the page as UTF-8, so the lone 0xE9 turns into U+FFFD, while getb keeps the
    // bytes as they came.
    assertEquals("caf\ufffd", file("utf.txt"));
    assertFalse(new File(files, "none.txt").exists());
    String log = file("install/help.log");
    assertTrue(log, log.startsWith("http get: not a url - "));
    assertTrue(log, log.contains("\nhttp get completed: " + url + "\nhttp get completed: " + url
        + "\nhttp get: " + refused + " - "));
  }

  @Test
  public void httpsIsForwardedToPerlAndLogged() throws Exception {
    int sslPort = freePort();
    keystore(files);
    // Written before the activity starts, so the Perl side finds these settings and only adds its
    // own port line.
    Files.write(new File(files, "ku.cfg").toPath(), ("sslLog=ssl.log\nsslPort=" + sslPort
        + "\nsslKeyset=kuku.p12\nsslKeysetPwd=secret\nsslCertPwd=secret\nsslKeystore=PKCS12\n")
        .getBytes(UTF_8));
    Robolectric.buildActivity(kukuweb.class).setup();
    File log = new File(files, "ssl.log");
    assertTrue(waitFor(() -> log.exists() && file("ssl.log").contains("Starting HTTPS")));
    assertTrue(file("ssl.log").contains("Starting HTTPS, port=" + sslPort));

    KeyStore trusted = KeyStore.getInstance("PKCS12");
    trusted.load(new FileInputStream(new File(files, "kuku.p12")), "secret".toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
    tmf.init(trusted);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(null, tmf.getTrustManagers(), null);
    // The two requests below show the proxy still serves after this connection.
    new Socket("127.0.0.1", sslPort).close(); // a client that gives up before the handshake
    String[] answers = new String[2];
    String[] requests = {"GET / HTTP/1.0\r\nHost: kuku\r\n\r\n",
        "POST /call/run HTTP/1.0\r\nContent-Length: 7\r\n\r\nx=1&y=2"};
    for (int i = 0; i < 2; i++) {
      try (Socket client = tls.getSocketFactory().createSocket("127.0.0.1", sslPort)) {
        // Keeps a stuck proxy from hanging the test.
        client.setSoTimeout(10000);
        client.getOutputStream().write(requests[i].getBytes(ISO_8859_1));
        answers[i] = read(client.getInputStream());
      }
    }

    assertTrue(answers[0], answers[0].startsWith("HTTP/1.0 200 OK\n"));
    // The answer is the request echoed back with \n line endings, plus the HTTPS-IP header the
    // proxy added.
    assertTrue(answers[0], answers[0].contains("\n\nGET / HTTP/1.0\nHost: kuku\nHTTPS-IP: /127.0.0.1\n"));
    assertTrue(answers[1], answers[1].contains("\nPOST /call/run HTTP/1.0\n"));
    assertTrue(answers[1], answers[1].matches("(?s).*\nHTTPS-Protocol: TLS\\S+\n\nx=1&y=2\n?"));
    assertTrue(file("ssl.log").contains("POST /call/run HTTP/1.0\n"));
    assertTrue(file("ssl.log").contains("---html 200 Ok ("));
  }
}
