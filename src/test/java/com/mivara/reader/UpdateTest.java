package com.mivara.reader;

import static com.mivara.reader.Start.launch;
import static com.mivara.reader.Start.mainWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private ActivityController<? extends Activity> controller;
  private Activity activity;
  private WebView web;
  private MainActivity.HostBridge host;
  private HttpServer server;
  private String base;

  @Before
  public void setUp() throws Exception {
    controller = launch();
    activity = controller.get();
    web = mainWebView(activity);
    host = (MainActivity.HostBridge) shadowOf(web).getJavascriptInterface("ModuHost");
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String name = ex.getRequestURI().getPath().substring(1);
      byte[] apk = Files.readAllBytes(new File("target/update", name.replace("slow-", "")).toPath());
      ex.sendResponseHeaders(200, apk.length);
      try (OutputStream out = ex.getResponseBody()) {
        for (int i = 0; i < apk.length; i += 1024) {
          out.write(apk, i, Math.min(1024, apk.length - i));
          out.flush();
          if (name.startsWith("slow-")) Thread.sleep(200);
        }
      } catch (Exception ignore) {
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  /** A package built with aapt from the project's manifest, with `from` replaced by `to`. */
  private static File apk(String name, String from, String to) throws Exception {
    File dir = new File("target/update/" + name + ".d");
    new File(dir, "assets").mkdirs();
    String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
    Files.write(new File(dir, "AndroidManifest.xml").toPath(), manifest.replace(from, to).getBytes(StandardCharsets.UTF_8));
    byte[] pad = new byte[20000];
    new Random(1).nextBytes(pad);
    Files.write(new File(dir, "assets/pad.bin").toPath(), pad);
    File out = new File("target/update", name);
    java.lang.Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", dir + "/AndroidManifest.xml",
        "-S", "src/main/res", "-A", dir + "/assets", "-I", "/usr/share/android-framework-res/framework-res.apk",
        "-F", out.getPath()).inheritIO().start();
    assertEquals(0, aapt.waitFor());
    return out;
  }

  private static String sha256(File f) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()))) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  /** Runs what the app posts to the main thread, one task at a time, until the page is called with `part`. */
  private String awaitPage(String part) throws Exception {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    String last = shadowOf(web).getLastEvaluatedJavascript();
    for (int i = 0; i < 3000; i++) {
      if (looper.isIdle()) Thread.sleep(10);
      else looper.runOneTask();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      if (js != last && js.contains(part)) return js;
      last = js;
    }
    throw new AssertionError("the page was not called with " + part + "; last: " + last);
  }

  private void allowInstalls(boolean allowed) {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
  }

  /** The page asks for an update from the test server, with installs allowed. */
  private void download(String file, String sha) {
    allowInstalls(true);
    host.installUpdate(base + file, sha);
  }

  private void installResult(int status, String message, Intent confirm) {
    activity.sendBroadcast(new Intent("com.mivara.reader.INSTALL_RESULT").setPackage(activity.getPackageName())
        .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
        .putExtra(Intent.EXTRA_INTENT, confirm));
  }

  @Test
  public void updateDownloadsChecksInstallsAndRelaunches() throws Exception {
    File newer = apk("newer.apk", "versionCode=\"1\"", "versionCode=\"2\"");
    allowInstalls(true);
    assertEquals("1.0|1", host.appVersion());
    assertTrue(host.canInstallUnknown());
    host.installUpdate(base + "newer.apk", sha256(newer));
    awaitPage("__ModuUpdate(\"download\",100,");
    awaitPage("__ModuUpdate(\"installing\",100,");
    // Robolectric reports the commit at once, without EXTRA_STATUS; the system's answer follows.
    awaitPage("__ModuUpdate(\"error\",-1,\"安装失败\")");
    PackageInstaller.SessionInfo session = activity.getPackageManager().getPackageInstaller().getAllSessions().get(0);
    assertEquals("com.mivara.reader", session.getAppPackageName());

    installResult(PackageInstaller.STATUS_SUCCESS, null, null);
    awaitPage("__ModuUpdate(\"done\",100,");
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(activity.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    assertFalse(activity.isFinishing());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertTrue(activity.isFinishing());
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }

  @Test
  public void updateNeedsAUrlAndThePermissionThenResumesOnceAllowed() throws Exception {
    apk("newer.apk", "versionCode=\"1\"", "versionCode=\"2\"");
    host.installUpdate("", "");
    awaitPage("__ModuUpdate(\"error\",-1,\"下载地址是空的\")");
    allowInstalls(false);  // Robolectric keeps this setting from one test to the next
    assertFalse(host.canInstallUnknown());
    host.installUpdate(base + "newer.apk", "");
    awaitPage("__ModuUpdate(\"perm\",-1,");
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.mivara.reader", settings.getDataString());
    allowInstalls(true);
    controller.pause().resume();
    awaitPage("__ModuUpdate(\"installing\",100,");
  }

  @Test
  public void updateRetriesOnceWhenTheShaDiffersThenFails() throws Exception {
    apk("newer.apk", "versionCode=\"1\"", "versionCode=\"2\"");
    download("newer.apk", "00");
    awaitPage("__ModuUpdate(\"download\",0,\"下载出问题，正在重试…\")");
    awaitPage("__ModuUpdate(\"error\",-1,\"安装包校验失败（下载可能断了）\")");
  }

  @Test
  public void updateRefusesAnotherPackage() throws Exception {
    apk("other.apk", "package=\"com.mivara.reader\"", "package=\"com.other.reader\"");
    download("other.apk", "");
    awaitPage("__ModuUpdate(\"error\",-1,\"包名不对：com.other.reader\")");
  }

  @Test
  public void updateRefusesAVersionThatIsNotNewer() throws Exception {
    apk("same.apk", "", "");
    download("same.apk", "");
    awaitPage("__ModuUpdate(\"error\",-1,\"下载到的版本不比当前新\")");
  }

  @Test
  public void installResultAsksForConfirmationOrReportsTheFailure() throws Exception {
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    installResult(PackageInstaller.STATUS_PENDING_USER_ACTION, null, confirm);
    awaitPage("__ModuUpdate(\"confirm\",-1,");
    assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    installResult(PackageInstaller.STATUS_FAILURE_STORAGE, "no space", null);
    awaitPage("__ModuUpdate(\"error\",-1,\"安装失败：no space\")");
  }

  @Test
  public void cancelUpdateStopsTheDownload() throws Exception {
    apk("newer.apk", "versionCode=\"1\"", "versionCode=\"2\"");
    download("slow-newer.apk", "");
    awaitPage(" KB\")");
    host.cancelUpdate();
    awaitPage("__ModuUpdate(\"cancel\",-1,\"已取消下载\")");
  }
}
