package com.mivara.reader;

import static com.mivara.reader.Start.launch;
import static com.mivara.reader.Start.mainWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The chat watch against the chat backend's stand-in, stubs/ChatServer.java; it polls every 20 s. */
@RunWith(RobolectricTestRunner.class)
public class ChatWatchTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Process server;
  private String base;
  private File messages;
  private ActivityController<? extends Activity> controller;
  private MainActivity.HostBridge host;

  @Before
  public void setUp() throws Exception {
    messages = tmp.newFile("messages.txt");
    Files.write(messages.toPath(), "Ann\tone\nBob\ttwo\nCat\tthree\n".getBytes(StandardCharsets.UTF_8));
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java",
        String.valueOf(port), "tok", messages.getPath()).inheritIO().start();
    for (int i = 0; ; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        break;
      } catch (Exception e) {
        if (i > 300) throw e;
        Thread.sleep(100);
      }
    }
    base = "http://127.0.0.1:" + port + "/";
    controller = launch();
    host = (MainActivity.HostBridge) shadowOf(mainWebView(controller.get())).getJavascriptInterface("ModuHost");
    shadowOf(controller.get().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @After
  public void tearDown() throws Exception {
    host.stopChatWatch();
    watchThreadEnds();
    server.destroy();
  }

  /** "title: text" of every posted notification, sorted, once there are at least `count`. */
  private List<String> awaitNotifications(int count) throws Exception {
    List<String> got = new ArrayList<>();
    for (int i = 0; i < 300 && got.size() < count; i++) {
      Thread.sleep(100);
      got.clear();
      for (Notification n : shadowOf(controller.get().getSystemService(NotificationManager.class)).getAllNotifications()) {
        got.add(n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    }
    Collections.sort(got);
    return got;
  }

  private static boolean watchThreadEnds() throws Exception {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals("modu-chat-watch")) t.join(2000);
      if (t.getName().equals("modu-chat-watch") && t.isAlive()) return false;
    }
    return true;
  }

  @Test
  public void chatWatchNotifiesEachNewMessageAndMovesOn() throws Exception {
    host.startChatWatch(base, "tok", "1");
    assertEquals(Arrays.asList("Bob: two", "Cat: three"), awaitNotifications(2));
    Files.write(messages.toPath(), "Dan\tfour\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    assertEquals(Arrays.asList("Bob: two", "Cat: three", "Dan: four"), awaitNotifications(3));
  }

  @Test
  public void chatWatchRefusedTokenNotifiesNothingUntilTheParamsChange() throws Exception {
    host.startChatWatch(base, "wrong", "0");
    Thread.sleep(22000);
    assertEquals(Collections.emptyList(), awaitNotifications(0));
    host.setChatWatchParams(base, "tok", "2");
    assertEquals(Arrays.asList("Cat: three"), awaitNotifications(1));
  }

  @Test
  public void stopAndComingBackToTheFrontEndTheWatch() throws Exception {
    host.startChatWatch(base, "tok", "0");
    assertFalse(watchThreadEnds());
    host.stopChatWatch();
    assertTrue(watchThreadEnds());
    host.startChatWatch(base, "tok", "0");
    controller.pause().resume();
    assertTrue(watchThreadEnds());
  }
}
