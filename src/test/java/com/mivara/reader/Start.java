package com.mivara.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, not a test (mvn test does not pick it up): plays Android's part on Robolectric.
 * It takes the launch intent from the package manager, starts its activity with it (create,
 * start, resume) and prints the URL the app loaded and what the app serves for it.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() throws Exception {
    WebView web = mainWebView(launch().get());
    String url = shadowOf(web).getLastLoadedUrl();
    WebResourceResponse r = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, true));
    String page = read(r.getData());
    int t = page.indexOf("<title>");
    System.out.println(url);
    System.out.println(r.getStatusCode() + " " + r.getMimeType() + " "
        + (t < 0 ? "" : page.substring(t + 7, page.indexOf("</title>"))));
  }

  static ActivityController<? extends Activity> launch() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(cls, launch).create().start().resume();
  }

  static WebView mainWebView(Activity a) {
    ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    return (WebView) root.getChildAt(0);
  }

  /** A request as WebView hands it to its client. */
  static WebResourceRequest request(final String url, final boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  static String read(InputStream in) throws Exception {
    String s = new String(in.readAllBytes(), "UTF-8");
    in.close();
    return s;
  }
}
