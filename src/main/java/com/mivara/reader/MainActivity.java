/*
 * Hosts a bundled web app in a full-screen WebView and gives its scripts native services through
 * the ModuHost bridge. Page requests to APP_HOST are answered from the packaged www assets, and
 * requests to PROXY_HOST are fetched natively by proxyFetch. Most bridge calls arrive on a WebView
 * background thread and hand their view work to the UI thread. Results go back to the page by
 * evaluating calls to window.__Modu* functions on the main WebView. The services are hidden-page
 * rendering, a login overlay, APK self-update through PackageInstaller, background chat polling
 * with notifications and volume-key page turns, with state shared across threads through volatile
 * fields.
 */
package com.mivara.reader;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * The page WebView, which also receives every window.__Modu* callback. It becomes null in
   * onDestroy, so posted callbacks check it before use.
   */
  private WebView web;
  /**
   * Set by fallbackToFile so the file: fallback runs at most once per activity instance.
   */
  private boolean fallbackUsed = false;
  // 阅读页打开时，音量上下键交给网页做翻页；其它页面保留系统音量控制。
  private volatile boolean readerOpen = false;
  /**
   * The main, render and login WebViews use this value, and so do the native download and poll
   * requests, so remote sites always see the same browser identity.
   */
  private static final String UA = "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";
  /**
   * Answer owed to the page's file input. It is held from onShowFileChooser until onActivityResult
   * delivers it.
   */
  private ValueCallback<Uri[]> filePathCallback;
  private static final int REQ_FILE_CHOOSER = 1001;
  /**
   * Requests to this host never reach the network, because shouldInterceptRequest answers them
   * from the bundled www assets.
   */
  private static final String APP_HOST = "app.modu.local";
  /**
   * Requests to this host are performed natively by proxyFetch, which reads the real target from
   * the query string.
   */
  private static final String PROXY_HOST = "proxy.modu.local";
  /**
   * Main-thread handler that background threads use to post view work and page callbacks; it also
   * runs the render delays and the render timeout.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    FrameLayout root = new FrameLayout(this);
    root.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // 键盘弹出时不让系统平移窗口，改为按键盘高度加底部内边距，让布局随键盘收缩。
    if (Build.VERSION.SDK_INT >= 30) {
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
      root.setOnApplyWindowInsetsListener((v, insets) -> {
        Insets ime = insets.getInsets(WindowInsets.Type.ime());
        // Example: a keyboard 900 px tall gives a bottom padding of 900, and hiding it gives 0.
        // The comparison skips setPadding when nothing changed, which avoids an extra layout pass
        // on every insets dispatch.
        if (v.getPaddingBottom() != ime.bottom) v.setPadding(0, 0, 0, ime.bottom);
        return insets;
      });
      // Requests an insets pass right away so the padding is correct before the first keyboard
      // change.
      root.requestApplyInsets();
    }

    // 调试版才允许调试 WebView（chrome://inspect）
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setAllowFileAccess(true);
    s.setAllowContentAccess(true);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setTextZoom(100);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setUserAgentString(UA);
    // 放行混合内容
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

    web.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
        Uri u = req.getUrl();
        String host = u.getHost();
        // A non-null response replaces the network load. Returning null lets WebView load the URL
        // normally.
        if (APP_HOST.equals(host)) return serveAsset(u.getPath());
        if (PROXY_HOST.equals(host)) return proxyFetch(u);
        return null;  // 其它走默认
      }
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) {
        // 主框架加载失败 → 回退到 file:。
        if (request != null && request.isForMainFrame()) {
          fallbackToFile();
        }
      }
    });
    // <input type=file> 需要 onShowFileChooser，否则点了没反应。
    web.setWebChromeClient(new android.webkit.WebChromeClient() {
      @Override
      public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb,
                                       android.webkit.WebChromeClient.FileChooserParams params) {
        // WebView expects an answer to every callback, so a chooser that is still pending is
        // answered with null (cancel) before it is replaced.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        filePathCallback = cb;
        try {
          Intent intent = params.createIntent();
          intent.addCategory(Intent.CATEGORY_OPENABLE);
          // The picked files come back in onActivityResult under REQ_FILE_CHOOSER.
          startActivityForResult(intent, REQ_FILE_CHOOSER);
          return true;
        } catch (Exception e) {
          // Returning false tells WebView that no chooser was shown, so the callback is not kept.
          filePathCallback = null;
          return false;
        }
      }
    });

    // 网页通过 ModuHost 调用原生能力
    web.addJavascriptInterface(new HostBridge(), "ModuHost");
    // Registered before the first load so that an install result can be received at any time while
    // the activity is alive.
    registerInstallReceiver();
    // Loading through APP_HOST gives the assets an http origin by way of serveAsset. If the main
    // frame fails, onReceivedError switches to the file: copy.
    web.loadUrl("http://" + APP_HOST + "/index.html");
  }

  // 前台标志，供网页通过 isAppVisible 查询。
  private volatile boolean appVisible = true;
  @Override
  protected void onResume() {
    super.onResume();
    appVisible = true;
    // Read by the page through isAppVisible. It is set false in onPause.
    stopChatWatchLoop();  // 回前台：停止后台轮询
    // 权限授权回来后，继续之前被权限卡住的自动更新下载
    String u = pendingUpdateUrl;
    // If the permission is still missing, the pending URL stays in place and the next onResume
    // checks again.
    if (u != null && canInstallApk()) {
      // Cleared before the download starts, so a later onResume cannot start the same update a
      // second time.
      pendingUpdateUrl = null;
      String sha = pendingUpdateSha; pendingUpdateSha = "";
      startUpdateDownload(u, sha == null ? "" : sha);
    }
  }
  @Override
  protected void onPause() { super.onPause(); appVisible = false; }

  // ===== 后台渲染：app 内隐藏 WebView 渲染页面，取回 HTML =====
  private WebView renderWeb;
  /**
   * Id of the render in progress, or -1 when idle. Every path that reports a result swaps it to -1
   * first, so at most one result per id reaches the page. A negative id from the page is treated
   * as idle, so nothing is reported for it.
   */
  private long renderId = -1;
  private Runnable renderTimeoutTask;
  /**
   * Delay after onPageFinished before the HTML is read, which gives page scripts time to build the
   * DOM. It is floored at 200 ms.
   */
  private int renderWait = 1200;

  /**
   * Builds the hidden render WebView on first use and keeps it for later renders. It is never
   * attached to the layout.
   */
  private void ensureRenderWeb() {
    if (renderWeb != null) return;
    android.util.Log.i("ModuRender", "creating hidden webview");
    renderWeb = new WebView(this);
    WebSettings s = renderWeb.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setUserAgentString(UA);
    // 抓 HTML 用不着图片，阻断省流量。
    s.setBlockNetworkImage(true);
    s.setLoadsImagesAutomatically(false);
    renderWeb.setWebViewClient(new WebViewClient() {
      @Override public void onPageFinished(WebView view, String url) {
        android.util.Log.i("ModuRender", "onPageFinished " + url);
        final long rid = renderId;  // 只取这次渲染的页面，新请求来了就不取
        // onPageFinished can fire more than once for one load, and each firing schedules a dump;
        // the first dump to finish consumes the id, so later ones return early. Example: a wait of
        // 0 gives a 200 ms delay, and a wait of 1200 gives 1200 ms.
        ui.postDelayed(new Runnable() { @Override public void run() { if (rid == renderId) dumpRender(view); } }, Math.max(200, renderWait));
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, android.webkit.WebResourceError error) {
        try {
          // The try also covers a null request, and errors from subresources are ignored.
          if (request.isForMainFrame()) finishRender(false, "页面加载失败");
        } catch (Throwable ignore) {}
      }
    });
  }

  private void startRender(long id, String url, int wait) {
    android.util.Log.i("ModuRender", "startRender id=" + id + " url=" + url);
    try {
      ensureRenderWeb();
      // A render that is still running is reported to the page as failed under its own id before
      // the new id takes over.
      if (renderId >= 0) finishRender(false, "渲染被新请求取代");
      renderId = id; renderWait = wait;
      // Each render gets a fresh 30 s deadline. The old timer is removed so that it cannot end the
      // new render.
      if (renderTimeoutTask != null) { ui.removeCallbacks(renderTimeoutTask); renderTimeoutTask = null; }
      renderTimeoutTask = new Runnable() { @Override public void run() { finishRender(false, "渲染超时"); } };
      ui.postDelayed(renderTimeoutTask, 30000);
      android.util.Log.i("ModuRender", "loadUrl");
      renderWeb.loadUrl(url);
    } catch (Throwable e) {
      finishRender(false, "渲染启动失败：" + e.getMessage());
    }
  }

  private void dumpRender(WebView view) {
    android.util.Log.i("ModuRender", "dumpRender");
    // The id can already be -1 when a timeout or error finished the render first.
    if (renderId < 0) return;
    // 取整页 outerHTML（含 <head>）
    view.evaluateJavascript("(function(){try{return document.documentElement.outerHTML;}catch(e){return '';}})()", new ValueCallback<String>() {
      @Override public void onReceiveValue(String jr) {
        android.util.Log.i("ModuRender", "onReceiveValue len=" + (jr == null ? -1 : jr.length()));
        if (renderId < 0) return;
        String html = jr == null ? "" : jr;
        if (html.length() >= 2 && html.charAt(0) == '"') { // evaluateJavascript 返回 JSON 字符串编码，解出来
          // Wrapping the JSON string literal in brackets lets JSONArray undo its escapes, so an
          // escaped \n in the text becomes a real newline. If decoding fails, the raw text is
          // passed on.
          try { html = new JSONArray("[" + html + "]").getString(0); } catch (Exception ignore) {}
        }
        finishRender(true, html);
      }
    });
  }

  private void finishRender(boolean ok, String html) {
    // The id is read and cleared first, so when a timeout, an error and a dump race to finish the
    // same render, only the first one reports.
    long id = renderId; renderId = -1;
    if (renderTimeoutTask != null) { ui.removeCallbacks(renderTimeoutTask); renderTimeoutTask = null; }
    if (id < 0) return;
    String h = html == null ? "" : html;
    // Capped at 1,500,000 characters before quoting, which keeps the generated script bounded in
    // size.
    if (h.length() > 1500000) h = h.substring(0, 1500000);
    // JSONObject.quote turns the HTML into a JS string literal with quotes and control characters
    // escaped, so it can be spliced into the call __ModuRender(id, ok, html).
    final String js = "window.__ModuRender&&window.__ModuRender(" + id + "," + (ok ? "true" : "false") + "," + JSONObject.quote(h) + ")";
    // Posted to the main looper because the main WebView must be driven from the UI thread.
    ui.post(new Runnable() { @Override public void run() { if (web != null) web.evaluateJavascript(js, null); } });
  }

  // ===== 正版源登录：app 内 WebView 让用户自己登录，Cookie 留在本机 WebView 里 =====
  private FrameLayout loginOverlay;
  private WebView loginWeb;

  /**
   * Converts dp to pixels, rounded to the nearest whole pixel. At density 2.75, dp(10) = 27.5 +
   * 0.5, which truncates to 28.
   */
  private int dp(float x) {
    return (int) (x * getResources().getDisplayMetrics().density + 0.5f);
  }

  private void showSourceLogin(String url) {
    try {
      // The overlay and its WebView are built only once and afterwards just shown or hidden, so
      // the login page keeps its state between openings.
      if (loginOverlay == null) {
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(0xFFFFFFFF);
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        root.addView(col, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout bar = new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL); bar.setBackgroundColor(0xFFEEF6FC); bar.setGravity(Gravity.CENTER_VERTICAL);
        // Reads the status bar height from the system dimen resource and adds it to the bar's top
        // padding so the bar sits below the status bar. If the resource is not found, the value
        // stays 0.
        int sb = 0; try { int id = getResources().getIdentifier("status_bar_height", "dimen", "android"); if (id > 0) sb = getResources().getDimensionPixelSize(id); } catch (Throwable ignore) {}
        int pad = dp(10); bar.setPadding(pad, sb + pad, pad, pad);
        TextView tip = new TextView(this); tip.setText("登录正版账号（只存本机）"); tip.setTextColor(0xFF24506B); tip.setTextSize(14);
        bar.addView(tip, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button done = new Button(this); done.setText("完成");
        done.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { finishSourceLogin(); } });
        bar.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        col.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loginWeb = new WebView(this);
        WebSettings s = loginWeb.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setUserAgentString(UA);
        s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); s.setSupportZoom(true); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        loginWeb.setWebChromeClient(new android.webkit.WebChromeClient());
        loginWeb.setWebViewClient(new WebViewClient());
        // A height of 0 with weight 1 lets the login WebView fill all the space below the bar.
        col.addView(loginWeb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The overlay is added to the activity's content view on top of the page's root, so it
        // covers the main WebView.
        loginOverlay = root;
        ((ViewGroup) findViewById(android.R.id.content)).addView(loginOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      }
      loginWeb.setVisibility(View.VISIBLE); loginOverlay.setVisibility(View.VISIBLE); loginOverlay.bringToFront();
      // A null or empty URL just shows the overlay again on the page it last had.
      if (url != null && !url.isEmpty()) loginWeb.loadUrl(url);
    } catch (Throwable e) {
      android.util.Log.e("ModuLogin", "showSourceLogin failed", e);
    }
  }

  private void hideSourceLogin() {
    if (loginOverlay != null) loginOverlay.setVisibility(View.GONE);
    // flush writes the in-memory cookies to storage so a login survives even if the process is
    // killed.
    try { android.webkit.CookieManager.getInstance().flush(); } catch (Throwable ignore) {}
  }

  private void finishSourceLogin() {
    WebView w = loginWeb;
    if (w == null) { hideSourceLogin(); return; }
    // Captured before the asynchronous call, so the cookie lookup and the page callback both use
    // the URL that was showing when the user tapped Done.
    final String pageUrl = w.getUrl();
    // The script returns up to 3000 characters of the page's visible body text as a JSON string.
    w.evaluateJavascript("(function(){try{return document.body?String(document.body.innerText||'').slice(0,3000):''}catch(e){return ''}})()", new ValueCallback<String>() {
      @Override public void onReceiveValue(String jr) {
        String text = "";
        if (jr != null && jr.length() > 1) {
          // Decoded the same way as in dumpRender. If decoding fails, text stays empty.
          try { text = new JSONArray("[" + jr + "]").getString(0); } catch (Exception ignore) {}
        }
        String cookie = "";
        // Cookies are flushed first and then read for the page URL; a null URL is looked up as the
        // empty string.
        try { android.webkit.CookieManager.getInstance().flush(); cookie = android.webkit.CookieManager.getInstance().getCookie(pageUrl == null ? "" : pageUrl); } catch (Throwable ignore) {}
        hideSourceLogin();
        // The page receives (url, text, cookie) through __ModuSourceLogin. All three are quoted
        // and never null.
        final String js = "window.__ModuSourceLogin&&window.__ModuSourceLogin(" + JSONObject.quote(pageUrl == null ? "" : pageUrl) + "," + JSONObject.quote(text) + "," + JSONObject.quote(cookie == null ? "" : cookie) + ")";
        ui.post(new Runnable() { @Override public void run() { if (web != null) web.evaluateJavascript(js, null); } });
      }
    });
  }

  // ===== 应用内自动更新 =====
  private volatile boolean updateCancelled = false;
  /**
   * Keeps startUpdateDownload to one download thread at a time. The thread clears it in its
   * finally block.
   */
  private volatile boolean downloading = false;
  // 更新需要「安装未知应用」权限：触发时若权限没有，先记下待更新、跳系统设置，回前台（onResume）再继续。
  private volatile String pendingUpdateUrl = null;
  /**
   * Hash that goes with pendingUpdateUrl, so the resumed download checks the same hash.
   */
  private volatile String pendingUpdateSha = "";
  private BroadcastReceiver installReceiver;
  /**
   * Action of the install-result broadcast. installApkFile's PendingIntent sends it to this
   * package, and installReceiver listens for it.
   */
  private static final String ACTION_INSTALL_RESULT = "com.mivara.reader.INSTALL_RESULT";

  /**
   * Calls the page's window.__ModuUpdate(state, percent, text) from any thread. The states used
   * are download, installing, confirm, done, error, cancel and perm, and a percent of -1 means no
   * number.
   */
  private void notifyUpdate(final String state, final int percent, final String text) {
    final String js = "window.__ModuUpdate&&window.__ModuUpdate(" + JSONObject.quote(state == null ? "" : state)
        + "," + percent + "," + JSONObject.quote(text == null ? "" : text) + ")";
    ui.post(new Runnable() { @Override public void run() { if (web == null) return; try { web.evaluateJavascript(js, null); } catch (Throwable ignore) {} } });
  }

  private boolean canInstallApk() {
    // Before API 26 there is no per-app unknown-sources permission to check, so this returns true.
    if (Build.VERSION.SDK_INT < 26) return true;
    try { return getPackageManager().canRequestPackageInstalls(); } catch (Throwable e) { return false; }
  }

  private void openInstallSettings() {
    try {
      // First opens the toggle for this package only. If that fails, it tries the general list,
      // and the page is told only when both fail.
      Intent it = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
      it.setData(Uri.parse("package:" + getPackageName()));
      startActivity(it);
    } catch (Throwable e) {
      try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)); }
      catch (Throwable e2) { notifyUpdate("error", -1, "打不开安装权限设置"); }
    }
  }

  private void startUpdateDownload(final String apkUrl, final String expectedSha) {
    // A second request during a download only sends a message; it does not restart or queue
    // anything.
    if (downloading) { notifyUpdate("download", -1, "已经在下载了"); return; }
    downloading = true; updateCancelled = false;
    notifyUpdate("download", 0, "开始下载");
    new Thread(new Runnable() {
      @Override public void run() {
        HttpURLConnection conn = null;
        // apk is the final file name. tmp is the in-progress .part file, which is renamed only
        // after every check passes.
        File tmp = null, apk = new File(getCacheDir(), "update.apk");
        try {
          // 手机空间太小就别下了，否则可能下到一半空间不足。
          long free = getCacheDir().getUsableSpace();
          // Requires 50 MB of usable space; with 30 MB free, this throws before any connection is
          // made. A reported 0 skips the check.
          if (free > 0 && free < 50L * 1024 * 1024) throw new IOException("手机存储空间不够（至少留 50MB）");
          IOException lastErr = null;
          File good = null;
          FileOutputStream out = null;
          // At most two attempts. The loop ends as soon as good is set.
          for (int attempt = 0; attempt < 2 && good == null; attempt++) {
            // The retry uses a different file name in case the first part file could not be
            // removed.
            tmp = new File(getCacheDir(), attempt == 0 ? "update.apk.part" : "update-retry.apk.part");
            try {
              // 旧的临时文件删不掉就换唯一名继续。
              if (tmp.exists() && !tmp.delete()) tmp = new File(getCacheDir(), "update-" + System.currentTimeMillis() + ".part");
              conn = (HttpURLConnection) new URL(apkUrl).openConnection();
              conn.setInstanceFollowRedirects(true);
              conn.setConnectTimeout(15000); conn.setReadTimeout(60000);
              conn.setRequestProperty("User-Agent", UA);
              conn.setRequestProperty("Accept", "application/vnd.android.package-archive,*/*");
              int code = conn.getResponseCode();
              // Redirects have already been followed, so this is the final status. Anything other
              // than 200 fails the attempt.
              if (code != 200) throw new IOException("服务器返回 " + code);
              // The value is -1 when the server sends no length.
              long total = conn.getContentLength();
              InputStream in = conn.getInputStream();
              out = new FileOutputStream(tmp);
              byte[] buf = new byte[16384]; long got = 0; int pct = -1;
              int n;
              while ((n = in.read(buf)) > 0) {
                // Cancellation is checked once per buffered read.
                if (updateCancelled) throw new IOException("已取消下载");
                out.write(buf, 0, n);
                got += n;
                int np = total > 0 ? (int) (got * 100 / total) : -1;
                // Example: 5,000,000 bytes received of 20,000,000 gives 25. The page is notified
                // only when the whole percent changes. With no length, np stays -1, which equals
                // the starting pct, so no progress messages are sent.
                if (np != pct) { pct = np; notifyUpdate("download", pct, Math.round(got / 1024.0) + " KB"); }
              }
              out.flush(); out.close(); in.close();
              if (updateCancelled) throw new IOException("已取消下载");
              // A file under 10,000 bytes is treated as truncated.
              if (got < 10000) throw new IOException("下载内容不完整");
              // 完整性校验：比对期望的 sha256。第一次不一致就重试；重试后仍不一致则报错，不安装。
              if (expectedSha != null && !expectedSha.isEmpty()) {
                String got256 = sha256Of(tmp);
                if (!expectedSha.equalsIgnoreCase(got256)) {
                  throw new IOException("安装包校验失败（下载可能断了）");
                }
              }
              // Parses the file as an APK. A null result means the file is not a readable package.
              PackageInfo archive = getPackageManager().getPackageArchiveInfo(tmp.getAbsolutePath(), 0);
              if (archive == null) throw new IOException("下载的文件不是 APK");
              if (!getPackageName().equals(archive.packageName)) throw new IOException("包名不对：" + archive.packageName);
              long archiveVersion = Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode() : archive.versionCode;
              long currentVersion = 0;
              try {
                PackageInfo cur = getPackageManager().getPackageInfo(getPackageName(), 0);
                currentVersion = Build.VERSION.SDK_INT >= 28 ? cur.getLongVersionCode() : cur.versionCode;
              } catch (Throwable ignore) {}
              // The update must have this package's name and a higher version code. Example: with
              // version 41 installed, a download of 41 is rejected. If the current info cannot be
              // read, the current version stays 0 and any positive version passes.
              if (archiveVersion <= currentVersion) throw new IOException("下载到的版本不比当前新");
              // If the old update.apk cannot be deleted, a timestamped name is used instead.
              if (apk.exists() && !apk.delete()) apk = new File(getCacheDir(), "update-" + System.currentTimeMillis() + ".apk");
              if (!tmp.renameTo(apk)) throw new IOException("保存安装包失败");
              if (conn != null) { conn.disconnect(); conn = null; }
              good = apk;
            } catch (IOException e) {
              lastErr = e;
              if (out != null) try { out.close(); } catch (Throwable ignore) {}
              try { tmp.delete(); } catch (Throwable ignore) {}
              if (updateCancelled) throw e;  // 用户取消：立刻结束，不重试
              // A cancel ends the download at once. A failure on the first attempt deletes the
              // part file and retries once, and a failure on the second attempt goes to the outer
              // handler.
              if (attempt != 0) throw e;
              notifyUpdate("download", 0, "下载出问题，正在重试…");
              if (conn != null) { try { conn.disconnect(); } catch (Throwable ignore) {} conn = null; }
            }
          }
          // Reached only if neither attempt produced a file. The last error is reported.
          if (good == null) throw lastErr != null ? lastErr : new IOException("下载失败");
          apk = good;
          notifyUpdate("installing", 100, "正在打开安装程序");
          installApkFile(apk);
        } catch (Throwable e) {
          // The flag is read after the failure, so a cancel that caused the IOException is
          // reported as cancel and not as error.
          boolean cancelled = updateCancelled;
          notifyUpdate(cancelled ? "cancel" : "error", -1, cancelled ? "已取消下载" : String.valueOf(e.getMessage()));
        } finally {
          downloading = false;
          if (conn != null) try { conn.disconnect(); } catch (Throwable ignore) {}
        }
      }
    }, "modu-update").start();
  }

  // APK 文件的 SHA-256（小写十六进制），校验下载是否完整。
  private static String sha256Of(File f) throws IOException {
    // Reads the file in 64 KB chunks and formats each digest byte as two lowercase hex digits,
    // which always gives 64 characters. The caller compares the result ignoring case.
    try {
      java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
      FileInputStream in = new FileInputStream(f);
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
      in.close();
      StringBuilder sb = new StringBuilder(64);
      // & 0xff maps the signed byte to 0–255, so a byte of -1 prints as ff instead of a
      // sign-extended value.
      for (byte b : md.digest()) sb.append(String.format("%02x", b & 0xff));
      return sb.toString();
    } catch (java.security.NoSuchAlgorithmException e) { throw new IOException("校验算法不可用"); }
  }

  // 用 PackageInstaller 提交安装会话，结果由 installReceiver 接收。
  private void installApkFile(File apk) {
    try {
      PackageInstaller installer = getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      // Binds the session to this package.
      params.setAppPackageName(getPackageName());
      int sessionId = installer.createSession(params);
      PackageInstaller.Session session = installer.openSession(sessionId);
      try {
        // Passing the APK's size tells the installer how many bytes to expect.
        OutputStream out = session.openWrite("modu-update", 0, apk.length());
        FileInputStream in = new FileInputStream(apk);
        byte[] buf = new byte[16384]; int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        // fsync makes the written bytes durable before the session is committed.
        session.fsync(out);
        in.close(); out.close();
        // 安装结果通过这个广播送回。
        Intent cb = new Intent(ACTION_INSTALL_RESULT).setPackage(getPackageName());
        // The installer fills status extras into the broadcast, so from API 31 the PendingIntent
        // must be mutable or it would arrive without them.
        int piFlags = Build.VERSION.SDK_INT >= 31
            ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
            : PendingIntent.FLAG_UPDATE_CURRENT;
        // Android 14+ 额外加 FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT。
        if (Build.VERSION.SDK_INT >= 34) piFlags |= PendingIntent.FLAG_ALLOW_UNSAFE_IMPLICIT_INTENT;
        // Using sessionId as the request code keeps each session's PendingIntent separate.
        PendingIntent pending = PendingIntent.getBroadcast(this, sessionId, cb, piFlags);
        // commit returns right away. The outcome arrives later as ACTION_INSTALL_RESULT in
        // installReceiver.
        session.commit(pending.getIntentSender());
      } finally {
        session.close();
      }
    } catch (Throwable e) {
      notifyUpdate("error", -1, "安装失败：" + e.getMessage());
    }
  }

  private void registerInstallReceiver() {
    // Registers the receiver at most once. It stays registered until onDestroy.
    if (installReceiver != null) return;
    installReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        // A missing status is read as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
          // 系统要求用户确认：拉起系统确认页。
          notifyUpdate("confirm", -1, "请在系统弹窗里点「安装」");
          try {
            Intent conf = null;
            // Extra holding the system's install-confirmation screen. If it cannot be read or
            // started, only the confirm message stays on the page.
            try { conf = intent.getParcelableExtra(Intent.EXTRA_INTENT); } catch (Throwable ignored) {}
            if (conf != null) { conf.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(conf); }
          } catch (Throwable ignored) {}
          return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
          notifyUpdate("done", 100, "新版本已安装");
          // Success restarts the app so that the new code takes over.
          relaunchAfterUpdate();
        } else {
          notifyUpdate("error", -1, "安装失败" + (msg != null && !msg.isEmpty() ? "：" + msg : ""));
        }
      }
    };
    IntentFilter f = new IntentFilter(ACTION_INSTALL_RESULT);
    try {
      // Android 13+ 动态注册 Receiver 需声明是否导出；安装结果只来自本应用的 PendingIntent，不需要导出。
      if (Build.VERSION.SDK_INT >= 33) registerReceiver(installReceiver, f, Context.RECEIVER_NOT_EXPORTED);
      else registerReceiver(installReceiver, f);
    }
    catch (Throwable e) { android.util.Log.w("ModuUpdate", "registerReceiver failed", e); installReceiver = null; }
  }

  // 安装成功后用 AlarmManager 约 1.2s 后重新启动 app，0.5s 后结束当前进程。
  private void relaunchAfterUpdate() {
    try {
      Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (launch != null) {
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Immutable because nothing fills in extras. The alarm fires it on the RTC clock.
        PendingIntent pi = PendingIntent.getActivity(this, 1001, launch, flags);
        android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
          long trigger = System.currentTimeMillis() + 1200L;
          am.set(android.app.AlarmManager.RTC, trigger, pi);
        }
      }
    } catch (Throwable e) { android.util.Log.w("ModuUpdate", "relaunch schedule failed", e); }
    // The process is killed at 500 ms, before the alarm fires at 1200 ms, so the relaunch starts a
    // fresh process.
    ui.postDelayed(new Runnable() { @Override public void run() {
      try { finishAffinity(); } catch (Throwable ignore) {}
      android.os.Process.killProcess(android.os.Process.myPid());
    } }, 500L);
  }

  // ===== 聊天后台轮询（由 JS 通过 startChatWatch/stopChatWatch 控制）=====
  private volatile boolean chatWatchOn = false;
  private volatile Thread chatWatchThread = null;
  /**
   * Highest message id already notified. Only items with a larger id produce notifications. The
   * poll thread and the bridge both write it, hence volatile.
   */
  private volatile long chatWatchAfter = 0;
  private volatile String chatWatchBase = "";
  private volatile String chatWatchToken = "";

  private void stopChatWatchLoop() {
    // Clearing the flag ends the loop at its next check. The interrupt wakes the 20 s sleep so the
    // thread exits promptly.
    chatWatchOn = false;
    Thread t = chatWatchThread; chatWatchThread = null;
    if (t != null) try { t.interrupt(); } catch (Throwable ignored) {}
  }

  private void startChatWatchLoop(String apiBase, String chatToken, String lastId) {
    // The previous loop is told to stop before a new one starts.
    stopChatWatchLoop();
    // A missing base URL or token leaves polling off.
    if (apiBase == null || apiBase.isEmpty() || chatToken == null || chatToken.isEmpty()) return;
    // Trailing slashes are stripped, so appending /api/chat/updates gives exactly one slash.
    chatWatchBase = apiBase.replaceAll("/+$", "");
    chatWatchToken = chatToken;
    // An unparsable lastId becomes 0, so the first request asks for everything after 0.
    try { chatWatchAfter = Long.parseLong(lastId == null ? "0" : lastId.trim()); } catch (Throwable ignored) { chatWatchAfter = 0; }
    chatWatchOn = true;
    chatWatchThread = new Thread(new Runnable() { @Override public void run() {
      while (chatWatchOn) {
        try {
          // The loop sleeps first, so the first request goes out 20 s after start.
          Thread.sleep(20000);  // 每 20s 拉一次
          if (!chatWatchOn) break;
          // Any failure other than an interrupt is ignored, and the loop keeps going.
          fetchChatUpdatesOnce();
        } catch (InterruptedException ie) { break; }
        catch (Throwable ignored) {}
      }
    } }, "modu-chat-watch");
    chatWatchThread.start();
  }

  private void fetchChatUpdatesOnce() {
    HttpURLConnection c = null;
    try {
      URL u = new URL(chatWatchBase + "/api/chat/updates?after=" + chatWatchAfter);
      c = (HttpURLConnection) u.openConnection();
      c.setConnectTimeout(10000); c.setReadTimeout(10000);
      c.setRequestProperty("Accept", "application/json");
      c.setRequestProperty("User-Agent", UA);
      c.setRequestProperty("Authorization", "Bearer " + chatWatchToken);
      // A non-200 response is skipped. The next cycle asks again with the same after value.
      if (c.getResponseCode() != 200) return;
      InputStream in = c.getInputStream();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] b = new byte[8192]; int n;
      while ((n = in.read(b)) > 0) bytes.write(b, 0, n);
      in.close();
      JSONObject j = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
      JSONArray items = j.optJSONArray("items");
      if (items == null) return;
      for (int i = 0; i < items.length(); i++) {
        JSONObject it = items.getJSONObject(i);
        long id = it.optLong("id", 0);
        // Example: with after=40 and items 41 and 42, two notifications are posted and after
        // becomes 42. A later item 39 would be skipped.
        if (id > chatWatchAfter) {
          chatWatchAfter = id;
          postChatNotification(it.optString("fromName", "书友"), it.optString("content", ""));
        }
      }
    } catch (Throwable ignored) {
    } finally { if (c != null) try { c.disconnect(); } catch (Throwable ignored) {} }
  }

  private void ensureChatChannel(NotificationManager nm) {
    if (Build.VERSION.SDK_INT < 26) return;
    // Creating a channel with an existing id does no harm, so this runs before every post.
    NotificationChannel ch = new NotificationChannel("chat", "私聊消息", NotificationManager.IMPORTANCE_DEFAULT);
    ch.setDescription("互相关注的人发来的私聊消息");
    nm.createNotificationChannel(ch);
  }

  // 同一毫秒内发的几条通知也各用各的 id，不互相顶掉。
  private final java.util.concurrent.atomic.AtomicInteger chatNotifySeq = new java.util.concurrent.atomic.AtomicInteger();

  private void postChatNotification(String fromName, String content) {
    if (Build.VERSION.SDK_INT >= 33) {
      try {
        // On API 33+ without the granted permission, nothing is posted and nothing is reported.
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
      } catch (Throwable ignored) { return; }
    }
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm == null) return;
    ensureChatChannel(nm);
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pi = null;
    if (launch != null) {
      int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      // Tapping the notification opens the app's launcher activity with CLEAR_TOP.
      pi = PendingIntent.getActivity(this, 2001, launch, piFlags);
    }
    Notification.Builder b = (Build.VERSION.SDK_INT >= 26) ? new Notification.Builder(this, "chat") : new Notification.Builder(this);
    String text = content == null ? "" : content;
    b.setContentTitle((fromName == null || fromName.isEmpty()) ? "私聊消息" : fromName)
     .setContentText(text)
     .setSmallIcon(getApplicationInfo().icon)
     .setAutoCancel(true)
     .setWhen(System.currentTimeMillis())
     .setStyle(new Notification.BigTextStyle().bigText(text));
    if (pi != null) b.setContentIntent(pi);
    // The id is ((now + seq) % 100000) + 30000, which falls in 30000–129999. Example: a time
    // ending in 12345 with seq 7 gives 42352. Two posts in the same millisecond differ through
    // seq.
    int id = (int) ((System.currentTimeMillis() + chatNotifySeq.getAndIncrement()) % 100000L) + 30000;
    nm.notify(id, b.build());
  }

  // ===== 音量键翻页：在 dispatchKeyEvent 层拦截 =====
  // 只在开着阅读页时接管这两键，其它时候照常调音量。
  @Override
  public boolean dispatchKeyEvent(KeyEvent ev) {
    int k = ev.getKeyCode();
    if (readerOpen && (k == KeyEvent.KEYCODE_VOLUME_DOWN || k == KeyEvent.KEYCODE_VOLUME_UP)) {
      // Only the first DOWN of a press turns the page. Repeats from a held key are swallowed
      // without turning.
      if (ev.getAction() == KeyEvent.ACTION_DOWN && ev.getRepeatCount() == 0) {
        final int dir = (k == KeyEvent.KEYCODE_VOLUME_DOWN) ? 1 : -1;  // +1 下一页 / -1 上一页
        web.evaluateJavascript("window.ModuTurn && window.ModuTurn(" + dir + ")", null);
      }
      return true;  // 接管 DOWN 和 UP，避免弹出系统音量条
    }
    return super.dispatchKeyEvent(ev);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQ_FILE_CHOOSER) {
      if (filePathCallback != null) {
        Uri[] result = null;
        // On cancel, result stays null, and null is still delivered so that WebView allows the
        // chooser to open again.
        if (resultCode == RESULT_OK) {
          result = android.webkit.WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        }
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
      }
      return;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private void fallbackToFile() {
    // 主框架加载失败 → 一次性回退到 file://
    if (fallbackUsed || web == null) return;
    // Set before loading so that a failure of the file: page cannot trigger another fallback.
    fallbackUsed = true;
    WebSettings s = web.getSettings();
    // Lets scripts in the file: page read other file: URLs and make requests to any origin.
    try { s.setAllowFileAccessFromFileURLs(true); } catch (Throwable ignored) {}
    try { s.setAllowUniversalAccessFromFileURLs(true); } catch (Throwable ignored) {}
    web.loadUrl("file:///android_asset/www/index.html");
  }

  private WebResourceResponse serveAsset(String path) {
    // Example: "/js/app.js" opens assets www/js/app.js as text/javascript. An empty path or "/"
    // maps to index.html.
    if (path == null || path.isEmpty() || "/".equals(path)) path = "/index.html";
    try {
      InputStream in = getAssets().open("www" + path);
      Map<String, String> h = new HashMap<>();
      h.put("Access-Control-Allow-Origin", "*");
      h.put("Cache-Control", "no-cache");
      // The asset stream is handed over open, and WebView reads it.
      return new WebResourceResponse(mimeOf(path), "utf-8", 200, "OK", h, in);
    } catch (IOException e) {
      // A missing asset gives a 404 plain-text response.
      return textResponse(404, "not found: " + path);
    }
  }

  private WebResourceResponse proxyFetch(Uri u) {
    String targetUrl = u.getQueryParameter("url");
    String method = u.getQueryParameter("method");
    if (method == null || method.isEmpty()) method = "GET";
    String body = u.getQueryParameter("body");
    // All request details come from the query string of the intercepted URL.
    String ref = u.getQueryParameter("referer");   // 有些站点校验 Referer

    if (targetUrl == null || targetUrl.isEmpty()) {
      return textResponse(400, "missing url");
    }

    HttpURLConnection conn = null;
    try {
      URL url = new URL(targetUrl);
      // 只放行 http/https
      String proto = url.getProtocol();
      // Example: a file: or ftp: target is rejected with 400 before any connection is made.
      if (!("http".equals(proto) || "https".equals(proto))) {
        return textResponse(400, "bad protocol");
      }

      // 每次请求开自己的连接
      conn = (HttpURLConnection) url.openConnection();
      conn.setInstanceFollowRedirects(true);
      conn.setConnectTimeout(15000);
      conn.setReadTimeout(30000);
      conn.setRequestProperty("User-Agent", UA);
      conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*;q=0.8");
      conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
      if (ref != null && !ref.isEmpty()) conn.setRequestProperty("Referer", ref);

      // Only POST, in any case, changes the method. Any other value, such as PUT, is sent as a
      // GET.
      boolean isPost = "POST".equalsIgnoreCase(method);
      if (isPost) {
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        byte[] pb = (body == null ? "" : body).getBytes("UTF-8");
        OutputStream os = conn.getOutputStream();
        os.write(pb); os.flush(); os.close();
      }

      int code = conn.getResponseCode();
      // For 4xx and 5xx the body comes from the error stream so the page can see it. A null stream
      // becomes an empty body.
      InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
      if (in == null) in = new ByteArrayInputStream(new byte[0]);

      // The whole body is buffered, so the connection can be closed in finally before WebView
      // reads the response.
      ByteArrayOutputStream bin = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = in.read(buf)) > 0) bin.write(buf, 0, n);
      in.close();

      String mime = conn.getContentType();
      if (mime == null || mime.isEmpty()) mime = "application/octet-stream";
      String charset = null;
      int sc = mime.indexOf(';');
      if (sc > 0) {
        String tail = mime.substring(sc + 1).trim();
        mime = mime.substring(0, sc).trim();
        int ci = tail.toLowerCase(Locale.US).indexOf("charset=");
        // Example: "text/html; charset=GBK" gives mime text/html and charset GBK, with any quotes
        // removed. With no charset, the value stays null.
        if (ci >= 0) charset = tail.substring(ci + 8).trim().replace("\"", "");
      }

      Map<String, String> h = new HashMap<>();
      // These CORS headers let page scripts read proxied responses, and no-store keeps them out of
      // the cache.
      h.put("Access-Control-Allow-Origin", "*");
      h.put("Access-Control-Allow-Headers", "*");
      h.put("Cache-Control", "no-store");

      return new WebResourceResponse(
          mime, charset, code, reasonOf(code), h,
          new ByteArrayInputStream(bin.toByteArray())
      );
    } catch (Exception e) {
      // Any failure, such as a malformed URL or a timeout, becomes a 502 whose body holds the
      // exception text.
      return textResponse(502, "proxy error: " + e);
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  private static String reasonOf(int code) {
    // Returns OK for 200 and for any code below 400, and Error for 400 and above. Only the status
    // code carries detail.
    return code == 200 ? "OK" : (code >= 400 ? "Error" : "OK");
  }

  private static WebResourceResponse textResponse(int code, String msg) {
    Map<String, String> h = new HashMap<>();
    h.put("Access-Control-Allow-Origin", "*");
    byte[] b = msg.getBytes();
    // Used for all locally generated errors. The reason phrase is always ERR.
    return new WebResourceResponse("text/plain", "utf-8", code, "ERR", h, new ByteArrayInputStream(b));
  }

  private static String mimeOf(String p) {
    // Matches on the lowercased suffix, so "/Cover.PNG" gives image/png. An unknown suffix gives
    // application/octet-stream.
    String l = p.toLowerCase(Locale.US);
    if (l.endsWith(".html") || l.endsWith(".htm")) return "text/html";
    if (l.endsWith(".js") || l.endsWith(".mjs")) return "text/javascript";
    if (l.endsWith(".css")) return "text/css";
    if (l.endsWith(".json")) return "application/json";
    if (l.endsWith(".webmanifest")) return "application/manifest+json";
    if (l.endsWith(".svg")) return "image/svg+xml";
    if (l.endsWith(".png")) return "image/png";
    if (l.endsWith(".jpg") || l.endsWith(".jpeg")) return "image/jpeg";
    if (l.endsWith(".ico")) return "image/x-icon";
    if (l.endsWith(".woff2")) return "font/woff2";
    if (l.endsWith(".txt")) return "text/plain";
    return "application/octet-stream";
  }

  @Override
  public void onBackPressed() {
    // Back with the login overlay open acts like Done and passes the login result to the page.
    if (loginOverlay != null && loginOverlay.getVisibility() == View.VISIBLE) {
      finishSourceLogin();
      return;
    }
    // 先让 JS 处理返回，没处理再退出
    web.evaluateJavascript("(function(){try{return window.ModuHandleBack?window.ModuHandleBack():'exit'}catch(e){return 'exit'}})()",
        new ValueCallback<String>() {
          @Override public void onReceiveValue(String result) {
            // The script result is JSON-encoded, so "\"handled\"" becomes handled and keeps the
            // activity open. 'exit', any other value or a script error finishes it.
            if (!"handled".equals(result == null ? "" : result.replace("\"", "").trim())) finish();
          }
        });
  }

  @Override
  protected void onDestroy() {
    if (installReceiver != null) {
      try { unregisterReceiver(installReceiver); } catch (Throwable ignore) {}
      installReceiver = null;
    }
    try { if (renderWeb != null) { renderWeb.destroy(); renderWeb = null; } } catch (Throwable ignore) {}
    try { if (loginWeb != null) { loginWeb.destroy(); loginWeb = null; } } catch (Throwable ignore) {}
    // The page WebView is destroyed last, and web is set to null so that callbacks posted later
    // skip it.
    if (web != null) { web.destroy(); web = null; }
    super.onDestroy();
  }

  /**
   * Exposed to the page as window.ModuHost. Its methods run on a WebView background thread, so
   * view and WebView work is handed to the UI thread, while flags and pending values are written
   * to volatile fields.
   */
  public class HostBridge {
    @JavascriptInterface
    public void setReaderOpen(boolean open) {
      // Read by dispatchKeyEvent on the UI thread to decide whether volume keys turn pages.
      readerOpen = open;
    }

    @JavascriptInterface
    public void renderFetch(final long id, final String url, final int waitMs) {
      // Rendering must start on the UI thread because the render WebView is created and loaded
      // there.
      runOnUiThread(new Runnable() { @Override public void run() { startRender(id, url, waitMs); } });
    }

    // 网页告知主色和图标明暗，原生改状态栏/导航栏颜色及状态栏图标明暗。
    @JavascriptInterface
    public void setTheme(final String colorHex, final boolean darkIcons) {
      runOnUiThread(new Runnable() { @Override public void run() {
        try {
          // parseColor accepts #RRGGBB or #AARRGGBB. A bad string throws, the error is caught, and
          // the bars stay as they were.
          int c = Color.parseColor(colorHex);
          getWindow().setStatusBarColor(c);
          getWindow().setNavigationBarColor(c);
          View d = getWindow().getDecorView();
          int f = d.getSystemUiVisibility();
          // 深色图标(黑字)
          f = darkIcons ? (f | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (f & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
          d.setSystemUiVisibility(f);
        } catch (Exception e) {}
      } });
    }

    @JavascriptInterface
    public void openSourceLogin(final String url) {
      runOnUiThread(new Runnable() { @Override public void run() { showSourceLogin(url); } });
    }

    @JavascriptInterface
    public void closeSourceLogin() {
      runOnUiThread(new Runnable() { @Override public void run() { hideSourceLogin(); } });
    }

    @JavascriptInterface
    public String sourceCookie(String url) {
      // Reads on the bridge thread directly. The result is the Cookie header for the URL, or null
      // if there are none.
      try { return android.webkit.CookieManager.getInstance().getCookie(url == null ? "" : url); }
      catch (Throwable e) { return ""; }
    }

    @JavascriptInterface
    public void clearWebCookies() {
      runOnUiThread(new Runnable() { @Override public void run() {
        try {
          android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
          // Removes every WebView cookie, including source-login sessions, and persists the
          // removal.
          cm.removeAllCookies(null); cm.flush();
        } catch (Throwable e) {}
      } });
    }

    @JavascriptInterface
    public void openExternal(final String url) {
      runOnUiThread(new Runnable() { @Override public void run() {
        // Hands the URL to whichever app handles ACTION_VIEW. A failure is only logged.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Throwable e) { android.util.Log.w("ModuLogin", "openExternal failed: " + url); }
      } });
    }

    // ===== 自动更新 =====
    // 返回 "versionName|versionCode"。
    @JavascriptInterface
    public String appVersion() {
      try {
        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        String name = info.versionName == null ? "" : info.versionName;
        long code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        // Joins the name and code with "|"; a missing name gives "|code". Any failure returns the
        // empty string.
        return name + "|" + code;
      } catch (Throwable e) { return ""; }
    }

    @JavascriptInterface
    public boolean canInstallUnknown() { return canInstallApk(); }

    @JavascriptInterface
    public void requestInstallPermission() {
      // Opens the same settings screen that installUpdate uses when the permission is missing.
      runOnUiThread(new Runnable() { @Override public void run() { openInstallSettings(); } });
    }

    // JS 调：先确保「安装未知应用」权限；没有就把下载地址记下，跳设置页，回前台后自动接着下。
    @JavascriptInterface
    public void installUpdate(final String apkUrl, final String expectedSha) {
      if (apkUrl == null || apkUrl.isEmpty()) { notifyUpdate("error", -1, "下载地址是空的"); return; }
      if (!canInstallApk()) {
        // Saves the URL and hash so that onResume can continue once the user grants the
        // permission.
        pendingUpdateUrl = apkUrl; pendingUpdateSha = expectedSha == null ? "" : expectedSha;
        notifyUpdate("perm", -1, "需要先允许「安装未知应用」");
        runOnUiThread(new Runnable() { @Override public void run() { openInstallSettings(); } });
        return;
      }
      // Clears anything still pending so that onResume does not start a second download later.
      pendingUpdateUrl = null; pendingUpdateSha = "";
      startUpdateDownload(apkUrl, expectedSha == null ? "" : expectedSha);
    }

    @JavascriptInterface
    public void cancelUpdate() { updateCancelled = true; }

    // Android 13 起发系统通知要运行时授权（POST_NOTIFICATIONS）。
    // 返回值：已授权为 true；否则弹出请求窗并返回 false。
    @JavascriptInterface
    public boolean requestNotifyPermission() {
      if (Build.VERSION.SDK_INT < 33) return true;
      try {
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return true;
        runOnUiThread(new Runnable() { @Override public void run() {
          // The dialog's result is not delivered back here, so the page has to call again to learn
          // the new state.
          try { requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 9001); } catch (Throwable e) {}
        } });
      } catch (Throwable e) {}
      return false;
    }

    @JavascriptInterface
    public void notifyChat(String fromName, String content) {
      // Posts immediately, subject to the same permission check as polled messages.
      try { postChatNotification(fromName, content); } catch (Throwable e) {}
    }

    // 网页查询 app 是否在前台。
    @JavascriptInterface
    public boolean isAppVisible() { return appVisible; }

    // ===== 私聊新消息的原生后台轮询 =====
    @JavascriptInterface
    public void startChatWatch(String apiBase, String token, String lastId) { startChatWatchLoop(apiBase, token, lastId); }

    /**
     * Stops polling as the page asks; onResume stops it as well.
     */
    @JavascriptInterface
    public void stopChatWatch() { stopChatWatchLoop(); }

    // 更新轮询参数，后续轮询从新的进度开始。
    @JavascriptInterface
    public void setChatWatchParams(String apiBase, String token, String lastId) {
      chatWatchBase = apiBase == null ? "" : apiBase.replaceAll("/+$", "");
      chatWatchToken = token == null ? "" : token;
      // Unlike startChatWatchLoop, an unparsable lastId keeps the previous value, and empty values
      // are not rejected. A running loop uses the new values on its next poll.
      try { chatWatchAfter = Long.parseLong(lastId == null ? "0" : lastId.trim()); } catch (Throwable ignored) {}
    }
  }
}
