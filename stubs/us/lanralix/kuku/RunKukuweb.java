// Plays the device for kukuweb under Robolectric, its host: puts the files of -Dkuku.files into the
// app's files dir, launches the app, prints what its screen shows, keeps it running -Dkuku.seconds
// seconds, then finishes it.
package us.lanralix.kuku;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RunKukuweb {
  @Test
  public void run() throws Exception {
    File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
    String given = System.getProperty("kuku.files", "");
    for (File file : given.isEmpty() ? new File[0] : new File(given).listFiles(File::isFile)) {
      Files.copy(file.toPath(), new File(filesDir, file.getName()).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    }
    ActivityController<kukuweb> app = Robolectric.buildActivity(kukuweb.class).setup();
    System.out.println("files dir: " + app.get().getFilesDir());
    WebView browser = app.get().findViewById(R.id.mywebview);
    if (browser != null) {
      System.out.println("loaded: " + shadowOf(browser).getLastLoadedUrl());
    } else {
      ViewGroup content = app.get().findViewById(android.R.id.content);
      System.out.println("shows: " + ((TextView) content.getChildAt(0)).getText());
    }
    System.out.flush();
    Thread.sleep(1000L * Long.parseLong(System.getProperty("kuku.seconds", "0")));
    app.get().finish();
    app.pause();
    System.out.println("stopped");
  }
}
