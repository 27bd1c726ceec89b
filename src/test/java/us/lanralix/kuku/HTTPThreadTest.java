package us.lanralix.kuku;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HTTPThreadTest {
  @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void filesDir() throws Exception {
    KuKuConfig.read(tmp.newFile("ku.cfg").getPath());
    KuKuConfig.put("files_path", tmp.getRoot().getPath());
    SSLLog.create(tmp.getRoot() + "/ssl.log");
    // In ISO-8859-1 each of these four characters is one byte, which is why the answer below must
    // carry Content-Length: 4 and end in the same bytes.
    Files.write(tmp.newFile("pic.png").toPath(), "\u0089PNG".getBytes(ISO_8859_1));
    Files.write(tmp.newFile("notes.xyz").toPath(), "notes".getBytes(ISO_8859_1));
  }

  /** Hands a plain connection to an HTTPThread, sends the request's parts a moment apart and
   *  answers what comes back. */
  private static String ask(String... request) throws Exception {
    // Port 0 takes any free port; the backlog of 1 is enough for the single client made next.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
         Socket client = new Socket(server.getInetAddress(), server.getLocalPort())) {
      new HTTPThread(server.accept()).start();
      for (String part : request) {
        // Every part waits first, so a request split in two reaches the thread in two separate
        // reads.
        Thread.sleep(300);
        client.getOutputStream().write(part.getBytes(ISO_8859_1));
      }
      return KukuwebTest.read(client.getInputStream());
    }
  }

  @Test
  public void getServesFilesByTheirMimeType() throws Exception {
    String png = ask("GET /pic.png HTTP/1.0\r\n\r\n");
    assertTrue(png, png.startsWith("HTTP/1.0 200 Ok\n"));
    assertTrue(png, png.endsWith("\nContent-Length: 4\nContent-Type: image/png\n\n\u0089PNG"));
    assertTrue(ask("GET /notes.xyz HTTP/1.0\r\n\r\n").endsWith("Content-Type: text/plain\n\nnotes"));
    assertTrue(ask("GET /missing.txt HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 500 File error\n"));
    // No separator is added, so the file lies beside the folder, not in it; the request names it
    // by its absolute path.
    File sibling = new File(tmp.getRoot() + "x.txt"); // outside, though its name starts the same
    sibling.deleteOnExit();
    Files.write(sibling.toPath(), "secret".getBytes(ISO_8859_1));
    assertTrue(ask("GET " + sibling + " HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 500 File"));
  }

  @Test
  public void pathsWithDotDotOrOddCharactersAreRefused() throws Exception {
    for (String path : new String[] {"/ftl/../ku.cfg", "/pic.png;x"}) {
      String answer = ask("GET " + path + " HTTP/1.0\r\n\r\n");
      assertTrue(answer, answer.startsWith("HTTP/1.0 500 Invalid path\n"));
    }
  }

  @Test
  public void queryPostAndCargoFieldsAreDecoded() throws Exception {
    // All ASCII, so its 40 characters are 40 bytes; the first 9, "x=1%2B1&p", are sent apart from
    // the rest.
    String body = "x=1%2B1&p=100%25&Cargo=y%3D2%26z%3Da%2Bb";
    String dump = ask("POST /form?q=a+b%2Fc&d=%24x&s=%3Cb%3E HTTP/1.0\r\nContent-Length: "
        + body.length() + "\r\n\r\n" + body.substring(0, 9), body.substring(9));
    assertTrue(dump, dump.startsWith("HTTP/1.0 500 Invalid\n"));
    // Cargo is decoded into y and z, which are then split like plain fields; %2B stays a plus, a
    // plain + turns into a space, and $, % and angle brackets come out as HTML entities.
    for (String field : new String[] {"HTTP_path=/form", "REQ_q=a b/c", "REQ_d=&#36;x",
        "REQ_s=&lt;b&gt;", "REQ_x=1+1", "REQ_p=100&#37;", "REQ_y=2", "REQ_z=a b"}) {
      assertTrue(field + " in " + dump, dump.contains("\n" + field + "\n"));
    }
  }
}
