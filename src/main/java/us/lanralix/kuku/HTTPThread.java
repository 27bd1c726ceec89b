package us.lanralix.kuku;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Serves one connection: it reads one request, writes one reply, then closes the socket. Request
 * fields and response settings share the request map, so param() sees both before it falls back to
 * the configuration.
 */
class HTTPThread extends Thread {
    private Socket http_socket;
    private SSLSocket https_socket;

    private OutputStream outb;
    private Writer out;
    private BufferedReader in;

    private Map<String,String> request = new HashMap<String,String>();
    private String response = "";
    private String response_file = "";

    /**
     * getSession() completes the TLS handshake if it has not happened yet. The peer and session
     * details are stored so they can be appended to the forwarded request and the log.
     */
    public HTTPThread(SSLSocket socket) {
        super("HTTPThread");

        https_socket = socket;
        SSLSession session = https_socket.getSession();
        request.put("HTTPS_IP", https_socket.getInetAddress().toString());
        request.put("HTTPS_Port", String.format("%d",https_socket.getPort()));
        request.put("HTTPS_Cipher_Suite", session.getCipherSuite());
        request.put("HTTPS_Protocol", session.getProtocol());
        try {
            outb = https_socket.getOutputStream();
            // ISO-8859-1 maps each byte to exactly one char, so Content-Length and the body length
            // count the same units.
            out = new BufferedWriter(new OutputStreamWriter(outb, "ISO-8859-1"));
            in = new BufferedReader(
                    new InputStreamReader(https_socket.getInputStream(),"ISO-8859-1"));
        } catch (IOException ex) {
            System.err.println("HTTPS io error: "+ex.getMessage());
            // An Error rather than an exception, so no thread is created; SSLProxy's accept loop
            // catches Error and keeps listening.
            throw new Error();
        }
    }

    public HTTPThread(Socket socket) {
        super("HTTPThread");

        http_socket = socket;
        try {
            outb = http_socket.getOutputStream();
            out = new BufferedWriter(new OutputStreamWriter(outb, "ISO-8859-1"));
            in = new BufferedReader(
                    new InputStreamReader(http_socket.getInputStream(),"ISO-8859-1"));
        } catch (IOException ex) {
            System.err.println("HTTP io error: "+ex.getMessage());
            throw new Error();
        }
    }

    /**
     * Request entries shadow configuration entries with the same name. A name found in neither
     * yields "" (KuKuConfig.get never returns null), which is why callers compare with "".
     */
    private String param(String name) {
        String value = request.get(name);
        if (value == null) {
            value = KuKuConfig.get(name);
        }
        return value;
    }

    @Override
    public void run() {
        // Header names are stored as HTTP_ keys with '-' turned into '_', e.g. "Content-Length:
        // 12" gives HTTP_Content_Length=12.
        Pattern REheader = Pattern.compile("^([\\w-]+):\\s*(.*)");
        Pattern REcommand = Pattern.compile("^(\\w+)\\s+(/\\S*)\\s+HTTP/(\\S+)");
        Pattern REurlarg = Pattern.compile("(.*?)\\?(.+)");
        try {
            // Defaults that stand unless a later step replaces them: a rejected or unhandled
            // request answers "500 Invalid" as text.
            request.put("RESP_error", "500 Invalid");
            request.put("RESP_filetype", "txt");
            String inputLine = in.readLine();
            if (inputLine == null) {
                // A connection closed before any line is caught as Error below; the socket is
                // closed and no reply is sent.
                throw new Error();
            }
            String clientRequest = inputLine+"\n";

            request.put("HTTP_command", inputLine);
            Matcher REmatch = REcommand.matcher(inputLine);
            if (! REmatch.find()) {
                SSLLog.println("?REQ: "+inputLine);
                throw new Error();
            }
            String urlpath = REmatch.group(2);
            // Only a bare "/" is remapped; HTTP_url keeps what the client sent.
            if (urlpath.equals("/")) {
                urlpath = "/ftl/kuku/client";
            }
            request.put("HTTP_method",REmatch.group(1));
            request.put("HTTP_url",REmatch.group(2));
            request.put("HTTP_path",urlpath);
            request.put("HTTP_version",REmatch.group(3));
            // Splits at the first '?'. HTTP_path drops the query, and the query arguments become
            // REQ_ entries.
            REmatch = REurlarg.matcher(REmatch.group(2));
            if (REmatch.find()) {
                request.put("HTTP_path",REmatch.group(1));
                process_form(REmatch.group(2));
            }

            // Headers run up to the first empty line. Lines that are not "name: value" go into
            // clientRequest but not the map. A repeated header overwrites the earlier one.
            while ((inputLine = in.readLine()) != null) {
                if (inputLine.length() == 0) {
                    break;
                }
                clientRequest += inputLine+"\n";
                REmatch = REheader.matcher(inputLine);
                if (REmatch.find()) {
                    String name = REmatch.group(1);
                    request.put("HTTP_"+name.replaceAll("-","_"),REmatch.group(2));
                }
            }
            // For plain HTTP these values come from the configuration or are empty.
            clientRequest += "HTTPS-IP: "+param("HTTPS_IP")+"\n";
            clientRequest += "HTTPS-Port: "+param("HTTPS_Port")+"\n";
            clientRequest += "HTTPS-Cipher-Suite: "+param("HTTPS_Cipher_Suite")+"\n";
            clientRequest += "HTTPS-Protocol: "+param("HTTPS_Protocol")+"\n";
            clientRequest += "\n";
            // The body is read only when a Content-Length header exists. A non-numeric value
            // throws NumberFormatException, caught below with no reply. Reading stops at exactly
            // len chars; if the stream ends early the body is not parsed.
            String reqlen = param("HTTP_Content_Length");
            if (! reqlen.equals("")) {
                int len = Integer.valueOf(reqlen);
                StringBuilder data = new StringBuilder();
                char[] buf = new char[4096];
                int readCount;
                while (data.length() < len && (readCount =
                            in.read(buf,0,Math.min(buf.length,len-data.length()))) > 0) {
                    data.append(buf,0,readCount);
                }
                if (data.length() != len) {
                    response = "error\n";
                } else {
                    String content = data.toString();
                    clientRequest += content+"\n";
                    process_form(content);
                    // REQ_Cargo is itself parsed as a form string, so its fields are added as REQ_
                    // entries and may override fields of the same name.
                    content = param("REQ_Cargo");
                    if (! content.equals("")) {
                        process_form(content);
                    }
                }
            }

            // Nothing is forwarded or served unless the path passes the check; the response is
            // then left empty.
            if (validate_request()) {
                process_request(clientRequest);
            }

            int resp_len = response.length();
            int source_len = 0;

            if (! response_file.equals("")) {
                // File.length() is 0 for a missing file. The open below then fails and the reply
                // falls back to "500 File error".
                source_len = (int)(new File(response_file)).length();
                resp_len = source_len;
            }
            SSLLog.write(clientRequest+
                    String.format("---%s %s (%d)\n",
                        param("RESP_filetype"), param("RESP_error"),resp_len));

            if (! response_file.equals("")) {
                String mime = param("RESP_filetype");
                mime = param(mime);
                if (mime.equals("")) {
                    mime = param("txt");
                }
                // Expires is one hour ahead in GMT. Locale.US keeps the day and month names in
                // English, as HTTP dates require.
                SimpleDateFormat fmt =
                    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.HOUR, 1);
                String expire = fmt.format(cal.getTime());
                try {
                    FileInputStream source_image = new FileInputStream(response_file);
                    byte[] image = new byte[source_len];
                    int read_len = source_image.read(image);
                    // One read may return fewer bytes. A mismatch is only logged, and the whole
                    // array is still sent, so it matches Content-Length.
                    if (read_len != source_len) {
                        System.err.println(String.format("%s: read %d of %d",
                                    response_file,read_len,source_len));
                    }
                    source_image.close();
                    // Header lines end in "\n" only. The status comes from RESP_error.
                    out.write("HTTP/1.0 "+param("RESP_error")+"\n");
                    out.write("Expires: "+expire+"\n");
                    out.write(String.format("Content-Length: %d",source_len)+"\n");
                    out.write("Content-Type: "+mime+"\n\n");
                    // out buffers its text, so it must be flushed before raw bytes go straight to
                    // outb; otherwise the body would precede the headers.
                    out.flush();
                    outb.write(image);
                } catch (IOException e) {
                    // Clearing both fields routes the reply to the sorted key dump below.
                    response_file = "";
                    response = "";
                    request.put("RESP_error","500 File error");
                }
            }
            if (response_file.equals("")) {
                // Nothing to send: reply with every request key, sorted, as name=value lines, with
                // '<' and '>' escaped.
                if (response.equals("")) {
                    response = "no response\n--\n";
                    String[] keys = request.keySet().toArray(new String[0]);
                    Arrays.sort(keys);
                    for (String key : keys) {
                        response += key+"="+
                            param(key).replace("<","&lt;").replace(">","&gt;")+"\n";
                    }
                    out.write("HTTP/1.0 "+param("RESP_error")+"\n");
                    out.write("Expires: -1\n");
                    out.write(String.format("Content-Length: %d\n",response.length()));
                    out.write("Content-Type: text/html\n\n");
                }
                // A forwarded response is written as received; no status line or headers are added
                // here.
                out.write(response);
                out.flush();
            }
            in.close();
            out.close();
            outb.close();
        } catch (IOException ex) {
            System.err.println("HTTP IO Error: "+ex.getMessage());
        } catch (Error e) {
            System.err.println("HTTP: Invalid request");
        } catch (Exception ex) {
            System.err.println("HTTP req: "+ex.getMessage());
        }
        try {
            if (https_socket != null) {
                https_socket.close();
            }
            if (http_socket != null) {
                http_socket.close();
            }
        } catch (IOException e) {
            System.err.println("HTTP: Can't close socket");
        }
    }

    /**
     * Parses "a=b&c=d" into REQ_a, REQ_c. '+' and %20 become spaces, valid %xx becomes one char,
     * %24 becomes "&#36;", bad escapes stay, and any remaining '%' becomes "&#37;". E.g.
     * "q=a+b%41%24x%2" gives REQ_q="a bA&#36;x&#37;2". Names are not decoded. Only the text
     * between the first and second '=' is kept.
     */
    private void process_form(String data) {
        Pattern pat = Pattern.compile("&");
        Pattern plus = Pattern.compile("%20|\\+");
        String[] field = pat.split(data);
        pat = Pattern.compile("=");
        for (String fld : field) {
            String[] values = pat.split(fld);
            String name = values[0];
            String value = "";
            if (values.length > 1) {
                Matcher match = plus.matcher(values[1]);
                value = match.replaceAll(" ");
                if (value.contains("%")) {
                    Pattern hex = Pattern.compile("%");
                    // split drops trailing empty strings, so a '%' at the very end of a value is
                    // lost.
                    values = hex.split(value);
                    int i;
                    value = values[0];
                    for (i = 1; i < values.length; i++) {
                        String hexCode = values[i].length() < 2 ? "" : values[i].substring(0,2);
                        if (! hexCode.matches("[0-9A-Fa-f]{2}")) {
                            value += "%"+values[i];
                        } else if (hexCode.equals("24")) {
                            value += "&#36;"+values[i].substring(2);
                        } else {
                            value += String.format("%c",
                                    Integer.parseInt(hexCode,16))+values[i].substring(2);
                        }
                    }
                }
            }
            request.put("REQ_"+name,value.replaceAll("%","&#37;"));
        }
    }

    private boolean validate_request() {
        String path = param("HTTP_path");
        // Allows only word chars, '/', '.' and '-', and rejects ".." anywhere in the path.
        Pattern pat = Pattern.compile("([^\\w/.-]|\\.\\.)");
        Matcher match = pat.matcher(path);
        if (match.find()) {
            request.put("RESP_error","500 Invalid path");
            response = "";
            return false;
        }
        return true;
    }

    /**
     * Paths under /ftl/ or /call/ are sent whole to the local port named by "port", and the reply
     * is read until that side closes. Other GET paths are served as files under files_path.
     * Anything else leaves the response empty.
     */
    private void process_request(String req) {
        String path = param("HTTP_path");
        Pattern pat = Pattern.compile("^/(ftl|FTL|call|CALL)/");
        Matcher match = pat.matcher(path);
        if (match.find()) {
            try {
                Socket client = new Socket("127.0.0.1",
                        Integer.valueOf(param("port")));
                OutputStreamWriter out =
                    new OutputStreamWriter(client.getOutputStream(),
                            "ISO-8859-1");
                out.write(req);
                out.flush();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(client.getInputStream(),
                            "ISO-8859-1"));
                String data;
                while ((data = in.readLine()) != null) {
                    response += data+"\n";
                }
                in.close();
                out.close();
                client.close();
                request.put("RESP_filetype","html");
                request.put("RESP_error","200 Ok");
            } catch (Exception ex) {
                System.err.println("HTTP fwd: "+ex.getMessage());
            }
        } else {
            if (param("HTTP_method").equals("GET")) {
                // The extension selects RESP_filetype. It is used as a configuration key to look
                // up the MIME type, falling back to the "txt" entry.
                match = Pattern.compile("\\.(\\w+)$").matcher(path);
                if (match.find()) {
                    request.put("RESP_filetype",match.group(1));
                }
                if (! path.matches("^/.*")) {
                    path = "/"+path;
                }
                String files_path = param("files_path");
                // A path already under files_path is not prefixed a second time.
                if (! path.startsWith(files_path+"/")) {
                    path = files_path + path;
                }

                response_file = path;
                request.put("RESP_error","200 Ok");
            }
        }
    }
}
