package us.lanralix.kuku;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * Optional HTTPS front end. It runs only when sslLog is set, and needs sslPort, the keystore type,
 * the keyset file under files_path and both passwords.
 */
public class SSLProxy extends Thread {

    public void run() {
        boolean listening = true;
        String files_path = KuKuConfig.get("files_path");
        String ssl_log = KuKuConfig.get("sslLog");
        String keyset = KuKuConfig.get("sslKeyset");
        char[] kspasswd = KuKuConfig.get("sslKeysetPwd").toCharArray();
        char[] certpasswd = KuKuConfig.get("sslCertPwd").toCharArray();
        String port = KuKuConfig.get("sslPort");
        String keystore = KuKuConfig.get("sslKeystore");

        if (ssl_log.length() == 0) {
            // Don't do ssl
            return;
        }

        SSLLog.create(files_path+"/"+ssl_log);
        if (port.length() == 0) {
            SSLLog.println("No SSL port defined");
            listening = false;
        }
        // Both checks run first, so every missing setting is logged before giving up.
        if (keyset.length() == 0 || kspasswd.length == 0 || certpasswd.length == 0 || keystore.length() == 0) {
            SSLLog.println("Missing or incomplete SSL keystore definition");
            listening = false;
        }

        if (! listening) {
            SSLLog.close();
            return;
        }

        SSLLog.write("HTTPS Proxy startup\n");

        SSLServerSocket serverSocket;
        try {
            // sslKeystore names the KeyStore type. sslKeysetPwd opens the file, and sslCertPwd
            // unlocks its key entries.
            KeyStore ks = KeyStore.getInstance(keystore);
            ks.load(new FileInputStream(files_path+"/"+keyset),kspasswd);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks,certpasswd);
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null trust managers and random source select the platform defaults.
            sc.init(kmf.getKeyManagers(),null,null);
            SSLServerSocketFactory ssf = sc.getServerSocketFactory();
            serverSocket = (SSLServerSocket)ssf.createServerSocket(
                    Integer.valueOf(port));
        } catch (Exception ex) {
            SSLLog.println("Can't create server socket: "+ex.getMessage());
            SSLLog.println("HTTPS not starting");
            SSLLog.close();
            return;
        }

        try {
            // Lists the supported suites and protocols once for diagnostics; if that fails, the
            // proxy does not listen.
            String[] suites = serverSocket.getSupportedCipherSuites();
            String[] protocols = serverSocket.getSupportedProtocols();
            SSLLog.println("cipher suites:");
            int i;
            for (i = 0; i < suites.length; i++) {
                SSLLog.println("  "+suites[i]);
            }
            SSLLog.println("protocols:");
            for (i = 0; i < protocols.length; i++) {
                SSLLog.println("  "+protocols[i]);
            }
        } catch (Exception ex) {
            SSLLog.println("Can't log info: "+ex.getMessage());
            listening = false;
        }

        if (listening) {
            SSLLog.write(String.format("Starting HTTPS, port=%s\n\n",port));
        }
        // Nothing inside the loop clears listening. Accept failures, and Errors thrown by
        // HTTPThread's constructor, are logged and the loop continues.
        while (listening) {
            try {
                SSLSocket clientSocket = (SSLSocket) serverSocket.accept();
                new HTTPThread(clientSocket).start();
            } catch (Exception | Error ex) {
                SSLLog.println("Connection error:\n---"+ex.getMessage());
            }
        }
        SSLLog.println("HTTPS shutdown");
        try {
            serverSocket.close();
            SSLLog.close();
        } catch (Exception e) { }
    }
}
