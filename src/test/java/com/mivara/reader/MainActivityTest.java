package com.mivara.reader;

import static com.mivara.reader.Start.launch;
import static com.mivara.reader.Start.mainWebView;
import static com.mivara.reader.Start.read;
import static com.mivara.reader.Start.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<? extends Activity> controller;
  private Activity activity;
  private WebView web;
  private MainActivity.HostBridge host;
  private HttpServer server;

  @Before
  public void setUp() throws Exception {
    controller = launch();
    activity = controller.get();
    web = mainWebView(activity);
    host = (MainActivity.HostBridge) shadowOf(web).getJavascriptInterface("ModuHost");
  }

  @After
  public void tearDown() {
    if (server != null) server.stop(0);
  }

  private WebResourceResponse fetch(String url) {
    return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, true));
  }

  private String lastJs() {
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Object field(String name) throws Exception {
    Field f = MainActivity.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(activity);
  }

  private static void assertText(int code, String text, WebResourceResponse r) throws Exception {
    assertEquals(code, r.getStatusCode());
    assertEquals(text, read(r.getData()));
  }

  /** Records whether the app lets the WebView be debugged, which Robolectric's WebView ignores. */
  @Implements(WebView.class)
  public static class ShadowDebugWebView extends ShadowWebView {
    static Boolean debugging;

    @Implementation
    public static void setWebContentsDebuggingEnabled(boolean enabled) {
      debugging = enabled;
    }
  }

  @Test
  @Config(shadows = ShadowDebugWebView.class)
  public void startServesThePageAndFallsBackToFileOnce() throws Exception {
    assertEquals("http://app.modu.local/index.html", shadowOf(web).getLastLoadedUrl());
    assertEquals(Boolean.FALSE, ShadowDebugWebView.debugging);  // a release build
    WebResourceResponse page = fetch("http://app.modu.local/index.html");
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertEquals("*", page.getResponseHeaders().get("Access-Control-Allow-Origin"));
    assertEquals("no-cache", page.getResponseHeaders().get("Cache-Control"));
    assertTrue(read(page.getData()).contains("<title>"));
    assertText(404, "not found: /nope.js", fetch("http://app.modu.local/nope.js"));

    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onReceivedError(web, request("http://app.modu.local/a.png", false), null);
    assertEquals("http://app.modu.local/index.html", shadowOf(web).getLastLoadedUrl());
    client.onReceivedError(web, request("http://app.modu.local/index.html", true), null);
    assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
    web.loadUrl("about:blank");
    client.onReceivedError(web, request("about:blank", true), null);
    assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
  }

  @Test
  public void proxyFetchesWithTheAppsAgentAndPostsTheForm() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String seen = ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("User-Agent") + "|"
          + ex.getRequestHeaders().getFirst("Referer") + "|" + ex.getRequestHeaders().getFirst("Content-Type")
          + "|" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      byte[] out = seen.getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/html; charset=GBK");
      ex.sendResponseHeaders(200, out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    server.start();
    String target = Uri.encode("http://127.0.0.1:" + server.getAddress().getPort() + "/p");

    WebResourceResponse r = fetch("http://proxy.modu.local/?url=" + target + "&referer=" + Uri.encode("http://ref.test/"));
    assertEquals(200, r.getStatusCode());
    assertEquals("text/html", r.getMimeType());
    assertEquals("GBK", r.getEncoding());
    assertEquals("*", r.getResponseHeaders().get("Access-Control-Allow-Origin"));
    assertEquals("GET|Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) "
        + "Chrome/120.0.0.0 Mobile Safari/537.36|http://ref.test/|null|", read(r.getData()));

    r = fetch("http://proxy.modu.local/?url=" + target + "&method=POST&body=" + Uri.encode("a=1&b=二"));
    assertTrue(read(r.getData()).endsWith("|null|application/x-www-form-urlencoded|a=1&b=二"));
  }

  @Test
  public void proxyRefusesBadRequestsAndReportsUnreachable() throws Exception {
    assertText(400, "missing url", fetch("http://proxy.modu.local/?method=GET"));
    assertText(400, "bad protocol", fetch("http://proxy.modu.local/?url=" + Uri.encode("ftp://127.0.0.1/f")));
    assertEquals(502, fetch("http://proxy.modu.local/?url=" + Uri.encode("http://127.0.0.1:1/")).getStatusCode());
    assertNull(fetch("https://example.com/"));
  }

  @Test
  public void renderFetchHandsTheRenderedHtmlToThePage() throws Exception {
    host.renderFetch(7, "https://site.test/a", 500);
    WebView hidden = (WebView) field("renderWeb");
    assertEquals("https://site.test/a", shadowOf(hidden).getLastLoadedUrl());
    shadowOf(hidden).getWebViewClient().onPageFinished(hidden, "https://site.test/a");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    String html = "<html><body>hi \"x\"</body></html>";
    shadowOf(hidden).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(html));
    idle();
    assertEquals("window.__ModuRender&&window.__ModuRender(7,true," + JSONObject.quote(html) + ")", lastJs());
  }

  @Test
  public void renderReportsLoadErrorAndTimeout() throws Exception {
    host.renderFetch(8, "https://site.test/b", 0);
    WebView hidden = (WebView) field("renderWeb");
    shadowOf(hidden).getWebViewClient().onReceivedError(hidden, request("https://site.test/b", true), null);
    idle();
    assertEquals("window.__ModuRender&&window.__ModuRender(8,false,\"页面加载失败\")", lastJs());
    host.renderFetch(9, "https://site.test/c", 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    assertEquals("window.__ModuRender&&window.__ModuRender(9,false,\"渲染超时\")", lastJs());
    host.renderFetch(10, "https://site.test/d", 0);
    controller.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
  }

  @Test
  public void sourceLoginHandsBackPageTextAndCookie() throws Exception {
    String url = "https://src.test/login";
    CookieManager.getInstance().setCookie(url, "sid=42");
    host.openSourceLogin(url);
    ViewGroup overlay = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
    ViewGroup col = (ViewGroup) overlay.getChildAt(0);
    WebView login = (WebView) col.getChildAt(1);
    assertEquals(View.VISIBLE, overlay.getVisibility());
    assertEquals(url, shadowOf(login).getLastLoadedUrl());
    assertEquals("sid=42", host.sourceCookie(url));

    Button done = (Button) ((ViewGroup) col.getChildAt(0)).getChildAt(1);
    assertEquals("完成", done.getText().toString());
    done.performClick();
    shadowOf(login).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Welcome back\"");
    idle();
    assertEquals(View.GONE, overlay.getVisibility());
    assertEquals("window.__ModuSourceLogin&&window.__ModuSourceLogin(" + JSONObject.quote(url) + ",\"Welcome back\",\"sid=42\")", lastJs());

    host.clearWebCookies();
    assertNull(host.sourceCookie(url));
  }

  @Test
  public void backFinishesAnOpenLoginAndCloseHidesIt() throws Exception {
    host.openSourceLogin("https://src.test/login");
    View overlay = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
    activity.onBackPressed();
    shadowOf((WebView) field("loginWeb")).getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
    idle();
    assertEquals(View.GONE, overlay.getVisibility());
    assertTrue(lastJs().startsWith("window.__ModuSourceLogin&&window.__ModuSourceLogin(" + JSONObject.quote("https://src.test/login")));
    assertFalse(activity.isFinishing());

    host.openSourceLogin("");
    assertEquals(View.VISIBLE, overlay.getVisibility());
    host.closeSourceLogin();
    assertEquals(View.GONE, overlay.getVisibility());
  }

  @Test
  public void setThemeColoursTheBarsAndKeepsThemOnABadColour() {
    Window w = activity.getWindow();
    host.setTheme("#112233", true);
    assertEquals(0xFF112233, w.getStatusBarColor());
    assertEquals(0xFF112233, w.getNavigationBarColor());
    assertTrue((w.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
    host.setTheme("#445566", false);
    assertEquals(0, w.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    host.setTheme("not a colour", true);
    assertEquals(0xFF445566, w.getStatusBarColor());
    assertEquals(0, w.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
  }

  @Test
  public void volumeKeysTurnPagesOnlyWithTheReaderOpen() {
    KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
    activity.dispatchKeyEvent(down);
    assertNull(lastJs());
    host.setReaderOpen(true);
    assertTrue(activity.dispatchKeyEvent(down));
    assertEquals("window.ModuTurn && window.ModuTurn(1)", lastJs());
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    assertEquals("window.ModuTurn && window.ModuTurn(-1)", lastJs());
  }

  @Test
  public void backAsksThePageFirst() {
    activity.onBackPressed();
    assertTrue(lastJs().contains("window.ModuHandleBack()"));
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"handled\"");
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"exit\"");
    assertTrue(activity.isFinishing());
  }

  /** Stands in for the WebView engine, which Robolectric lacks, in parsing the chooser's result. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class ShadowChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      return new Uri[] {data.getData()};
    }
  }

  @Test
  @Config(shadows = ShadowChooserParams.class)
  public void fileChooserHandsThePickedFileOrNullToThePage() {
    List<Uri[]> got = new ArrayList<>();
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };
    Uri picked = Uri.parse("content://docs/1");
    assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, got::add, params));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(1001, started.requestCode);
    assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE));
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(picked));
    assertArrayEquals(new Uri[] {picked}, got.get(0));

    shadowOf(web).getWebChromeClient().onShowFileChooser(web, got::add, params);
    started = shadowOf(activity).getNextStartedActivityForResult();
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertEquals(2, got.size());
    assertNull(got.get(1));
  }

  @Test
  public void openExternalStartsView() {
    host.openExternal("https://example.com/book");
    Intent it = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, it.getAction());
    assertEquals("https://example.com/book", it.getDataString());
  }

  @Test
  public void notifyChatPostsOnTheChatChannelOnceAllowed() {
    assertFalse(host.requestNotifyPermission());
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(host.requestNotifyPermission());

    host.notifyChat("", "hello");
    Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    assertEquals("chat", n.getChannelId());
    assertEquals("私聊消息", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

    assertTrue(host.isAppVisible());
    controller.pause();
    assertFalse(host.isAppVisible());
  }

  @Test
  public void keyboardInsetPadsTheRoot() {
    assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING,
        activity.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
    assertEquals(300, root.getPaddingBottom());
  }
}
