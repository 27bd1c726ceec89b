package us.lanralix.kuku;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Run by the timer every 2 s. The one-line file install/help.ftl holds "cmd=url<TAB>name"; it
 * triggers a single GET whose body is saved to files_path/name.
 */
class helperTask extends TimerTask {
    private String files_path = kukuweb.files_path;

    public void run() {
        String cmd;
        String[] path;
        try {
            File def = new File(files_path+"/install/help.ftl");
            if (! def.exists()) {
                return;
            }

            BufferedReader rdr = new BufferedReader(new FileReader(def));
            String line = rdr.readLine();
            rdr.close();
            // The file is deleted before it is parsed, so each command runs at most once, even if
            // malformed.
            def.delete();

            Matcher myMatch = Pattern.compile("^(\\w+)=(.*)").matcher(line);
            if (! myMatch.find()) {
                return;
            }

            cmd = myMatch.group(1);
            path = myMatch.group(2).split("\t");
        } catch (Exception ex) {
            msg("help: "+ex.getMessage());
            return;
        }

        String charset;
        // "getb" uses ISO-8859-1 so every byte survives the round trip; other commands use UTF-8.
        if (cmd.equalsIgnoreCase("getb")) {
            charset = "ISO-8859-1";
        } else {
            charset = "UTF-8";
        }

        DefaultHttpClient client = new DefaultHttpClient();
        try {
            // A line without a tab makes path[1] throw here; the error is logged.
            HttpGet req = new HttpGet(path[0]);
            String page = EntityUtils.toString(client.execute(req).getEntity(),charset);
            Writer out = new BufferedWriter(
                    new OutputStreamWriter(
                        new FileOutputStream(files_path+"/"+path[1]),charset));
            out.write(page);
            out.close();
            msg("http get completed: "+path[0]);
        } catch (Exception ex) {
            msg("http get: "+path[0]+" - "+ex.getMessage());
        }
        client.getConnectionManager().shutdown();
    }

    /**
     * Appends to install/help.log; failures to log are ignored.
     */
    private void msg(String line) {
        try {
            File def = new File(files_path+"/install/help.log");
            BufferedWriter prn = new BufferedWriter(
                    new FileWriter(def, true));
            prn.write(line+"\n");
            prn.close();
        } catch (Exception e) { }
    }
}
