/*
 * Stand-in for the update server that MobilePatch.check asks (not rebuilt here): a plain HTTP
 * server on 127.0.0.1 (the JDK's com.sun.net.httpserver). At start it makes an RSA key pair and
 * points the settings preview.patch.base and preview.patch.key at itself and its public key.
 * publish takes a release from the caller (number, label, data files, deletions, the APK, the
 * builds its single deltas start from and the builds of its patch chain), serves each file under
 * files/ and apk/, computes the deltas (GDIFF, com.nothome.delta) and builds latest.json and
 * latest-full.json as the signed envelope MobilePatch.verify reads: the manifest as a base64
 * payload with its base64 SHA256withRSA signature. It records each path asked for.
 */
package org.bellaza.preview.stubs;

import com.nothome.delta.Delta;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateServer {
  /** One APK build: its version code and its bytes. */
  public static final class Build {
    final int code;
    final byte[] bytes;

    public Build(int code, byte[] bytes) {
      this.code = code;
      this.bytes = bytes;
    }
  }

  private static UpdateServer shared;
  private final HttpServer http;
  private final KeyPair keys;
  private final Map<String, byte[]> served = new ConcurrentHashMap<>();
  /** Paths asked for since the last publish, relative to the base ("latest.json", "apk/…"). */
  public final List<String> requested = Collections.synchronizedList(new ArrayList<>());

  /** The one server of this JVM, started on first use; the settings point at it from then on. */
  public static synchronized UpdateServer shared() throws Exception {
    if (shared == null) shared = new UpdateServer();
    System.setProperty("preview.patch.base", shared.base());
    System.setProperty("preview.patch.key", shared.key());
    return shared;
  }

  private UpdateServer() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    keys = generator.generateKeyPair();
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/mobile/", exchange -> {
      String path = exchange.getRequestURI().getPath().substring("/mobile/".length());
      requested.add(path);
      byte[] body = served.get(path);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body == null) exchange.sendResponseHeaders(404, -1);
        else {
          exchange.sendResponseHeaders(200, body.length);
          out.write(body);
        }
      }
    });
    http.start();
  }

  public String base() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/mobile/";
  }

  public String key() {
    return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
  }

  /**
   * Replaces what is served with this release. The manifest's assetBaseCode is the APK's code;
   * deltaBases give one delta each to the APK; chain gives the builds a patch chain runs through
   * before it reaches the APK (empty for none).
   */
  public synchronized void publish(int release, String label, Map<String, byte[]> files,
      List<String> deleted, Build apk, List<Build> deltaBases, List<Build> chain) throws Exception {
    served.clear();
    requested.clear();
    JSONArray fileList = new JSONArray();
    for (Map.Entry<String, byte[]> file : files.entrySet()) {
      fileList.put(entry("files/" + sha256(file.getValue()), file.getValue()).put("path", file.getKey()));
    }
    JSONObject apkEntry = entry("apk/app-" + apk.code + ".apk", apk.bytes).put("versionCode", apk.code);
    if (!deltaBases.isEmpty()) {
      JSONArray deltas = new JSONArray();
      for (Build base : deltaBases) {
        deltas.put(from("base", base, entry("apk/" + base.code + "-" + apk.code + ".delta",
            new Delta().compute(base.bytes, apk.bytes))));
      }
      apkEntry.put("deltas", deltas);
    }
    if (!chain.isEmpty()) {
      JSONArray links = new JSONArray();
      List<Build> steps = new ArrayList<>(chain);
      steps.add(apk);
      for (int i = 0; i + 1 < steps.size(); i++) {
        Build from = steps.get(i), to = steps.get(i + 1);
        JSONObject link = entry("apk/chain-" + from.code + "-" + to.code + ".delta",
            new Delta().compute(from.bytes, to.bytes));
        links.put(from("target", to, from("base", from, link)));
      }
      apkEntry.put("chain", links);
    }
    JSONObject manifest = new JSONObject().put("schema", 1).put("release", release)
        .put("assetBaseCode", apk.code).put("label", label).put("apk", apkEntry)
        .put("files", fileList).put("deleted", new JSONArray(deleted));
    byte[] payload = manifest.toString().getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(payload);
    byte[] envelope = new JSONObject()
        .put("payload", Base64.getEncoder().encodeToString(payload))
        .put("signature", Base64.getEncoder().encodeToString(signer.sign()))
        .toString().getBytes(StandardCharsets.UTF_8);
    served.put("latest.json", envelope);
    served.put("latest-full.json", envelope);
  }

  /** Serves bytes at url and describes them as the manifest does: url, sha256, bytes. */
  private JSONObject entry(String url, byte[] bytes) throws Exception {
    served.put(url, bytes);
    return new JSONObject().put("url", url).put("sha256", sha256(bytes)).put("bytes", bytes.length);
  }

  /** Adds a build's identity as "<p>Code", "<p>Bytes" and "<p>Sha256". */
  private static JSONObject from(String p, Build build, JSONObject into) throws Exception {
    return into.put(p + "Code", build.code).put(p + "Bytes", build.bytes.length)
        .put(p + "Sha256", sha256(build.bytes));
  }

  public static String sha256(byte[] bytes) throws Exception {
    StringBuilder out = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
      out.append(String.format("%02x", b & 255));
    }
    return out.toString();
  }
}
