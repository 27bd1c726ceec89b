package us.lanralix.kuku;

import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Shared log. create() must succeed before any print call, since log stays null otherwise. Only
 * write() flushes.
 */
class SSLLog {
    private static PrintWriter log = null;

    public static void create(String name) {
        try {
            log = new PrintWriter(new FileWriter(name));
        } catch (Exception ex) {
            System.err.println("Can't create ssl log file: "+ex.getMessage());
        }
    }

    public static synchronized void print(String line) {
        log.print(line);
    }

    public static synchronized void println(String line) {
        print(line+"\n");
    }

    public static synchronized void write(String line) {
        print(line);
        log.flush();
    }

    public static void close() {
        if (log != null) {
            log.close();
        }
    }
}
