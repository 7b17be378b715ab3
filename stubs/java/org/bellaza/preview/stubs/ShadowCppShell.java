/*
 * Stand-in for the native host in the library openko_preview (the native login and world UI),
 * which is not rebuilt: a Robolectric shadow of CppShell's natives. loginCreate and worldCreate
 * keep the shell, as the native side does to call back, and return a live handle; event 4
 * (destroy) ends it. Every call is recorded as "name arg arg ..."; inputSubmit answers with the
 * replies a test queues (none queued: null, accepted), crashTrace with an empty trace. It draws
 * nothing.
 */
package org.bellaza.preview.stubs;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "org.bellaza.preview.CppShell", isInAndroidSdk = false)
public class ShadowCppShell {
  /** Calls that reached the stand-in, in order. */
  public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
  /** Replies inputSubmit gives, first queued first. */
  public static final ArrayDeque<String> replies = new ArrayDeque<>();
  /** The shell the last create was given, and the bytes of the last clan image result. */
  public static Object shell;
  public static byte[] image;
  private static long handles;
  private static final List<Long> live = new ArrayList<>();

  @Resetter
  public static synchronized void reset() {
    calls.clear(); replies.clear(); shell = null; image = null; live.clear();
  }

  private static void record(String name, Object... args) {
    StringBuilder line = new StringBuilder(name);
    for (Object arg : args) line.append(' ').append(arg instanceof int[] ? Arrays.toString((int[]) arg) : arg);
    calls.add(line.toString());
  }

  /** The recorded calls that start with prefix. */
  public static List<String> calls(String prefix) {
    List<String> found = new ArrayList<>();
    synchronized (calls) { for (String call : calls) if (call.startsWith(prefix)) found.add(call); }
    return found;
  }

  private static synchronized long create(String name, Object owner, int[] root) {
    shell = owner;
    long handle = ++handles;
    live.add(handle);
    record(name, handle, root.length);
    return handle;
  }

  @Implementation
  protected static long loginCreate(@ClassName("org.bellaza.preview.CppShell") Object owner,
      int[] root, float density, int slop, int doubleTap) {
    return create("loginCreate", owner, root);
  }

  @Implementation
  protected static long worldCreate(@ClassName("org.bellaza.preview.CppShell") Object owner,
      int[] root, float density, int slop, int doubleTap) {
    return create("worldCreate", owner, root);
  }

  @Implementation
  protected static synchronized void event(long handle, int code, int value) {
    if (!live.contains(handle)) throw new IllegalStateException("event on a dead handle " + handle);
    record("event", handle, code, value);
    if (code == 4) live.remove(handle);
  }

  @Implementation protected static void refresh(long handle, int[] root) { record("refresh", handle, root); }

  @Implementation
  protected static void worldResult(long handle, boolean returned, String exit) {
    record("worldResult", handle, returned, exit);
  }

  @Implementation
  protected static void crashInit(String path, int code, String name) { record("crashInit", path, code, name); }

  @Implementation protected static void crashNote(String value) { record("crashNote", value); }

  @Implementation protected static String crashTrace() { return ""; }

  @Implementation
  protected static void clanImageResult(int token, byte[] bytes, String error) {
    image = bytes;
    record("clanImageResult", token, bytes == null ? -1 : bytes.length, error);
  }

  @Implementation protected static void inputChanged(int token, String text) { record("inputChanged", token, text); }

  @Implementation
  protected static synchronized String inputSubmit(int token, int option, String first, String second) {
    record("inputSubmit", token, option, first, second);
    return replies.poll();
  }

  @Implementation protected static void inputCancel(int token) { record("inputCancel", token); }
}
