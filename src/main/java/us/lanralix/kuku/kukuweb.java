package us.lanralix.kuku;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;

public class kukuweb extends Activity
{
  /**
   * Static so that helperTask can read it. It stays "." until onCreate runs, and helperTask copies
   * it when constructed, so tasks must be created after it is set.
   */
  static String files_path = ".";
  Timer helper = new Timer("helper");

  @Override
  protected void onPause() {
    super.onPause();
    // Stops only when the activity is finishing, not on every pause.
    if (isFinishing()) {
      stopPerl();
      helper.cancel();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Setup and start perl
    String msg = "";
    try {
      WifiManager mgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
      WifiInfo info = mgr.getConnectionInfo();
      int ipadr = info.getIpAddress();
      File where = this.getFilesDir();
      files_path = where.getAbsolutePath();
      makeDir(files_path);
      msg = myPerl(ipadr,files_path);
    } catch (Exception ex) {
      msg += ex.getMessage();
    }
    if (! msg.matches("^:\\d+$")) {
      TextView tv = new TextView(this);
      tv.setText(msg);
      setContentView(tv);
    } else {
      helperTask help = new helperTask();
      helper.schedule(help,0,2000);

      // Configuration is read before SSLProxy starts, because the proxy reads it when it runs.
      // files_path is put afterwards, so it overrides any file entry.
      KuKuConfig.read(files_path+"/ku.cfg");
      KuKuConfig.put("files_path",files_path);
      SSLProxy ssl = new SSLProxy();
      ssl.start();

      setContentView(R.layout.web);
      WebView browser = findViewById(R.id.mywebview);
      WebSettings cfg = browser.getSettings();
      cfg.setJavaScriptEnabled(true);
      cfg.setBuiltInZoomControls(true);
      cfg.setLoadWithOverviewMode(true);
      cfg.setUseWideViewPort(true);
      browser.setPadding(0,0,0,0);
      // A plain WebViewClient keeps followed links inside this WebView.
      WebViewClient noNav = new WebViewClient();
      browser.setWebViewClient(noNav);
      String url = "http://127.0.0.1"+msg;
      browser.loadUrl(url);
    }
  }

  private void makeDir(String path) {
    File dir;
    dir = new File(path+"/install");
    dir.mkdir();
    // The bundle is copied only when install/kuku.kuku is absent.
    dir = new File(path+"/install/kuku.kuku");
    if (! dir.exists()) {
      copyFile(R.raw.install, "install", "kuku.kuku");
    }
  }

  //Copy a file resource to internal storage
  private void copyFile(int resid,String dirname,String filename) {
    Resources res = getResources();
    InputStream resfile = res.openRawResource(resid);
    String newpath;
    try {
      newpath = files_path+"/"+dirname+"/"+filename;
      OutputStream newfile = new FileOutputStream(newpath);
      // Any copy error is ignored.
      byte[] data = new byte[50000];
      int len = 1;
      while (len > 0) {
        len = resfile.read(data);
        if (len > 0) {
          newfile.write(data,0,len);
        }
      }
      newfile.close();
      resfile.close();
    } catch (Exception e) {
    }
  }

  // Native methods
  static {
    System.loadLibrary("kukuweb");
  }

  native String myPerl(int ipAddress,String filesPath);
  native String stopPerl();
}
