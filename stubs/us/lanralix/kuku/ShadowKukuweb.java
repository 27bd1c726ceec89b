// Stand-in for the native library "kukuweb" (embedded Perl running the kuku web server), which
// this source does not hold: a Robolectric shadow of kukuweb supplying its native myPerl and
// stopPerl. In the Perl server's place it runs a small loopback HTTP server whose answer to each
// request is the request it received.
package us.lanralix.kuku;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(kukuweb.class)
public class ShadowKukuweb extends ShadowActivity {
  private static ServerSocket server;
  private static Thread perl;

  @Implementation
  protected String myPerl(int ipAddress, String filesPath) {
    try {
      ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
      try {
        Path cfg = new File(filesPath, "ku.cfg").toPath();
        StringBuilder settings = new StringBuilder();
        if (Files.exists(cfg)) {
          for (String line : Files.readAllLines(cfg, StandardCharsets.UTF_8)) {
            if (!line.matches("\\s*port\\s*=.*")) {
              settings.append(line).append('\n');
            }
          }
        }
        settings.append("port=").append(listener.getLocalPort()).append('\n');
        Files.write(cfg, settings.toString().getBytes(StandardCharsets.UTF_8));
      } catch (IOException ex) {
        listener.close();
        throw ex;
      }
      server = listener;
      perl = new Thread(() -> serve(listener), "perl");
      perl.setDaemon(true);
      perl.start();
      return ":" + listener.getLocalPort();
    } catch (IOException ex) {
      return ex.getMessage();
    }
  }

  @Implementation
  protected String stopPerl() {
    try {
      if (server != null) {
        server.close();
        perl.join(); // the port is free once its accept has returned
      }
    } catch (IOException | InterruptedException ex) {
      return ex.getMessage();
    }
    server = null;
    return "";
  }

  private static void serve(ServerSocket listener) {
    while (!listener.isClosed()) {
      try (Socket client = listener.accept()) {
        BufferedReader in = new BufferedReader(
            new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        StringBuilder request = new StringBuilder();
        int length = 0;
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
          request.append(line).append('\n');
          if (line.toLowerCase().startsWith("content-length:")) {
            length = Integer.parseInt(line.substring(15).trim());
          }
        }
        request.append('\n');
        char[] body = new char[length];
        int got = 0;
        int n;
        while (got < length && (n = in.read(body, got, length - got)) > 0) {
          got += n;
        }
        byte[] answer = request.append(body, 0, got).toString().getBytes(StandardCharsets.ISO_8859_1);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + answer.length
            + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(answer);
        out.flush();
      } catch (IOException | RuntimeException ex) {
        // a closed server ends the loop; a broken request only ends its connection
      }
    }
  }
}
