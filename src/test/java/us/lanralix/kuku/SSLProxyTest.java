package us.lanralix.kuku;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSLProxyTest {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  /** Runs the proxy with complete settings but name=value; answers its log, null when none. */
  private static String startWith(String name, String value) throws Exception {
    File dir = tmp.getRoot();
    // The keystore is made once and shared by every call.
    if (!new File(dir, "kuku.p12").exists()) {
      KukuwebTest.keystore(dir);
    }
    int port = KukuwebTest.freePort();
    String[] settings = {"files_path", dir.getPath(), "sslLog", "ssl.log", "sslPort", "" + port,
        "sslKeyset", "kuku.p12", "sslKeysetPwd", "secret", "sslCertPwd", "secret",
        "sslKeystore", "PKCS12", name, value};
    // Pairs are put in order, so the last pair overrides the complete value of the same name.
    for (int i = 0; i < settings.length; i += 2) {
      KuKuConfig.put(settings[i], settings[i + 1]);
    }
    new SSLProxy().run();
    // If run() had started the proxy, this connect would succeed.
    try (Socket client = new Socket("127.0.0.1", port)) {
      throw new AssertionError("HTTPS is listening");
    } catch (ConnectException expected) {
    }
    File log = new File(dir, "ssl.log");
    String text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : null;
    // Deleted so the next call reads only its own lines.
    log.delete();
    return text;
  }

  @Test
  public void incompleteOrBadSettingsAreLoggedAndNothingListens() throws Exception {
    assertTrue(startWith("sslKeystore", "").contains("Missing or incomplete SSL keystore definition"));
    assertTrue(startWith("sslPort", "").contains("No SSL port defined"));
    assertTrue(startWith("sslKeysetPwd", "wrong").contains("HTTPS not starting"));
    // An empty sslLog leaves no log file at all.
    assertNull(startWith("sslLog", ""));
  }
}
