package us.lanralix.kuku;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide string settings shared by all threads; every method is synchronized on the class.
 */
class KuKuConfig {
    private static Map<String,String> config = new HashMap<String,String>();

    /**
     * Unknown names yield "" rather than null.
     */
    public static synchronized String get(String name) {
        String value = config.get(name);
        if (value == null) {
            value = "";
        }
        return value;
    }

    public static synchronized void put(String name,String value) {
        config.put(name,value);
    }

    /**
     * Reads lines of the form "name = value". The value keeps everything after '=', including
     * leading spaces, and later lines override earlier ones. An unreadable file ends the process.
     */
    public static synchronized void read(String fileName) {
    
        Pattern REdef = Pattern.compile("^\\s*(\\w+)\\s*=(.*)");
        BufferedReader cfg = null;
        try {
            cfg = new BufferedReader(new InputStreamReader(
                        new FileInputStream(fileName),"UTF-8"));
            String line;
            while ((line=cfg.readLine()) != null) {
                Matcher REmatch = REdef.matcher(line);
                if (REmatch.find()) {
                    config.put(REmatch.group(1), REmatch.group(2));
                }
            }
        } catch (Exception e) {
            System.err.println("Can't read: "+fileName);
            System.exit(-1);
        }
        if (cfg != null) {
            try {
                cfg.close();
            } catch (Exception e) { }
        }

        // The MIME entries are set after the file is read, so they replace file entries with the
        // same keys.
        config.put("txt", "text/plain");
        config.put("htm", "text/html");
        config.put("html", "text/html");
        config.put("jpg", "image/jpeg");
        config.put("gif", "image/gif");
        config.put("bmp", "image/bmp");
        config.put("png", "image/png");
        config.put("ico", "image/ico");
        config.put("wav", "audio/x-wav");
    }
}
