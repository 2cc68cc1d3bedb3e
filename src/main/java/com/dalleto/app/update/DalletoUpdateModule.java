/*
 * Runs the app's self-update for React Native. It reports the installed version and network state,
 * downloads an APK into the updates directory with resume support, and checks it against the
 * expected size, hash, package, version and signers. It then hands the APK to the system
 * PackageInstaller and can post a "ready" notification. Download state lives in static fields (the
 * running flag, progress, the current call and the cancel flag), so progress() and cancel() reach
 * the worker thread that download() started. The expected order is download, verify, install, and
 * both verify and install reject any path outside the updates directory. The download, verify and
 * install work each run on a daemon thread that settles the promise.
 */
package com.dalleto.app.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dalleto.app.MainActivity;
import com.dalleto.app.vpn.VpnUtilKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ArchiveInfo;
import okhttp3.Call;
import unnamed.DownloadProgress;
import okhttp3.OkHttpClient;
import unnamed.NotificationBuilder;
import unnamed.NotificationChannels;
import unnamed.RangeFailure;
import unnamed.RangeResult;
import unnamed.RangeStatus;
import okhttp3.internal.connection.RealCall;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import unnamed.ResumeOffset;
import unnamed.ResumeState;
import unnamed.ResumeVerdict;
import unnamed.UpdateException;
import unnamed.UpdateHelper;

public final class DalletoUpdateModule extends ReactContextBaseJavaModule {

  private static final String TAG = "DalletoUpdate";
  private static final String CHANNEL = "updates";
  public static final String PREFS = "dalleto.update";
  /**
   * Boolean in the PREFS file; runInstall writes it as the caller's resume request AND whether the
   * tunnel reported "connected".
   */
  public static final String KEY_RESUME = "resumeAfterUpdate";

  private static final int NOTIFICATION_ID = 7301;

  /**
   * Passed as the first argument to the UpdateHelper.versionCode and sha256 calls below.
   */
  public static final UpdateHelper Companion = new UpdateHelper();

  // One download at a time for the whole process.
  private static final AtomicBoolean running = new AtomicBoolean(false);

  /**
   * Reassigned whole rather than mutated in this class, so progress() reads one snapshot through
   * the volatile reference; starts as idle with 0 of 0 bytes.
   */
  private static volatile DownloadProgress progress =
      new DownloadProgress("idle", 0L, 0L, null);
  /**
   * Set by fetch just before execute, so cancel() can abort a request that is blocked in connect
   * or read.
   */
  private static volatile Call currentCall;
  /**
   * Set by cancel(), checked before every buffer read, and cleared both when a download is
   * accepted and when its worker ends.
   */
  private static volatile boolean cancelled;

  /**
   * Package-visible; set here to "pending" when a session is committed and to "failure" when
   * runInstall throws.
   */
  static volatile String installState = "idle";

  /**
   * Built on first use; the fronted client is derived from this one, so the plain client is always
   * created first.
   */
  private static final Lazy plainDelegate = LazyKt.lazy(DalletoUpdateModule::createPlainClient);

  // Used when `connect` names the endpoint to dial and `host` the Host header to send.
  private static final Lazy frontedDelegate = LazyKt.lazy(DalletoUpdateModule::createFrontedClient);

  private final ReactApplicationContext context;

  public DalletoUpdateModule(ReactApplicationContext context) {
    super(context);
    this.context = context;
  }

  /**
   * Reads stall out after 15 s and connects after 30 s. Redirects are followed, but OkHttp does
   * not follow one that switches between http and https.
   */
  private static OkHttpClient createPlainClient() {
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    TimeUnit unit = TimeUnit.SECONDS;
    builder.readTimeout(15L, unit);
    builder.connectTimeout(30L, unit);
    builder.followRedirects(true);
    builder.followSslRedirects(false);
    return builder.build();
  }

  // Same as the plain client, but never follows a redirect off the front.
  private static OkHttpClient createFrontedClient() {
    // newBuilder keeps the plain client's timeouts and shares its connection pool and dispatcher;
    // only redirect handling differs.
    OkHttpClient.Builder builder = ((OkHttpClient) plainDelegate.getValue()).newBuilder();
    builder.followRedirects(false);
    return builder.build();
  }

  @Override
  public String getName() {
    return "DalletoUpdate";
  }

  @ReactMethod
  public void info(final Promise promise) {
    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      BaseBundle metaData =
          pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
      boolean canInstall;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Reflects the per-app unknown-sources permission that openInstallSettings sends the user
        // to grant.
        canInstall = pm.canRequestPackageInstalls();
      } else {
        // Pre-O: no per-app gate.
        canInstall = true;
      }
      // Falls back to "direct" unless the manifest meta-data carries a dalleto.channel string.
      String channel = "direct";
      if (metaData != null) {
        String named = metaData.getString("dalleto.channel");
        if (named != null) channel = named;
      }

      List<String> abis = ArraysKt.asList(Build.SUPPORTED_ABIS);
      JSONObject out = new JSONObject()
          .put("package", context.getPackageName())
          .put("versionName", pi.versionName != null ? pi.versionName : "")
          .put("versionCode", UpdateHelper.versionCode(Companion, pi))
          .put("abis", new JSONArray(abis))
          .put("channel", channel)
          .put("canInstall", canInstall);
      promise.resolve(out.toString());
    } catch (Exception e) {
      promise.reject("info", e.getClass().getSimpleName());
    }
  }

  @ReactMethod
  public void network(final Promise promise) throws JSONException {
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    boolean online = false;
    boolean unmetered = false;

    Network[] networks = cm != null ? cm.getAllNetworks() : null;
    if (networks == null) {
      networks = new Network[0];
    }

    for (Network network : networks) {
      NetworkCapabilities capabilities = cm != null ? cm.getNetworkCapabilities(network) : null;
      if (capabilities == null) continue;
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue; // VPN networks never count
      if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue;

      online = true;
      // The first unmetered network settles both answers, so the scan stops there.
      if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
        unmetered = true;
        break;
      }
    }

    promise.resolve(new JSONObject()
        .put("online", online)
        .put("metered", online && !unmetered)
        .toString());
  }

  @ReactMethod
  public void download(final String argsJson, final Promise promise) {
    final JSONObject args;
    try {
      args = new JSONObject(argsJson);
    } catch (Exception e) {
      promise.reject("bad_args", "bad_args");
      return;
    }
    String name = args.optString("name");
    // We build the file's path from this name; it must not contain any weird characters.
    Pattern pattern = Pattern.compile("^[A-Za-z0-9._-]{1,80}\\.apk$");
    if (!pattern.matcher(name).matches()) {
      promise.reject("bad_args", "bad_args");
      return;
    }
    // A second call while one runs rejects "busy" without touching the shared state.
    if (!running.compareAndSet(false, true)) {
      promise.reject("busy", "busy");
      return;
    }
    // A cancel() that came while no download ran is not meant for this one.
    cancelled = false;

    Thread worker = new Thread(() -> {
      try {
        File dir = UpdateHelper.updatesDir(context);
        File dest = new File(dir, name);
        String path = fetch(args, dest);
        promise.resolve(path);
      } catch (UpdateException e) {
        Log.w(TAG, "update: download failed (" + e.message + ")");
        // Stores a new progress value carrying the failure reason, so a later progress() call can
        // show it.
        progress = DownloadProgress.copyDefault(progress, 0L, e.message, 6);
        promise.reject(e.message, e.message);
      } catch (Exception e) {
        // cancel() also aborts the HTTP call, which surfaces as an ordinary IOException rather
        // than an UpdateException; the flag turns that into "cancelled".
        String reason = cancelled ? "cancelled" : e.getClass().getSimpleName();
        Log.w(TAG, "update: download failed (" + reason + ")");
        progress = DownloadProgress.copyDefault(progress, 0L, reason, 6);
        promise.reject(reason, reason);
      } finally {
        // The flag is cleared before the running flag is released, so the next download() starts
        // with no stale cancel.
        cancelled = false;
        running.set(false);
      }
    });
    worker.setName("dalleto-update");
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Picks a resume state from the .part file, builds the request, reads the server's answer
   * through parseRange, streams the body into the part file and moves it into place with finish().
   * It returns the destination path.
   */
  private String fetch(final JSONObject args, final File dest) throws IOException, UpdateException {
    // A missing size reads as -1, so both an absent and a non-positive size reject.
    long size = args.optLong("size", -1);
    // Validated before anything touches the file system.
    if (size <= 0) {
      throw new UpdateException("bad_args");
    }

    String url = args.optString("url");
    String connect = args.optString("connect");
    if (connect.length() <= 0) {
      connect = null;
    }

    String host = args.optString("host");
    if (host.length() <= 0) {
      host = null;
    }
    // The part file is "<dest>.part" and its saved validator is "<dest>.part.etag".
    File part = new File(dest.getPath() + ".part");
    // Only the length is compared here; the hash and signers are checked later by verify.
    if (dest.exists() && dest.length() == size) {
      progress = new DownloadProgress("done", size, size, null);
      return dest.getPath();
    }

    ResumeState resume;
    // Example with size 1000: a missing or empty part gives offset 0, 400 bytes give offset 400,
    // 1000 give DONE, and 1200 give RESET.
    long length = part.length();
    if (length <= 0) {
      resume = new ResumeOffset(0L);
    } else if (length == size) {
      resume = ResumeVerdict.DONE;
    } else if (length > size) {
      resume = ResumeVerdict.RESET;
    } else {
      resume = new ResumeOffset(length);
    }
    // After this step the part file is either gone or holds exactly the offset's bytes; a DONE
    // part skips the network entirely.
    if (resume.equals(ResumeVerdict.RESET)) {
      part.delete();
    } else if (resume.equals(ResumeVerdict.DONE)) {
      return finish(part, dest, size);
    } else if (!(resume instanceof ResumeOffset)) {
      throw new NoWhenBranchMatchedException();
    } else if (((ResumeOffset) resume).offset == 0L) {
      part.delete();
    }

    // Re-read so that a RESET part counts as 0 bytes.
    long bytes = part.length();
    progress = new DownloadProgress("downloading", bytes, size, null);
    boolean resuming = bytes > 0;
    Log.i(TAG, resuming ? "update: download resumes" : "update: download starts");

    if (connect != null) {
      // Dial the `connect` endpoint, keeping the original path and query.
      Uri u = Uri.parse(url);
      String path = u.getEncodedPath();
      if (path == null) {
        path = "/";
      }
      String query = u.getEncodedQuery();
      String queryStr;
      if (query != null) {
        queryStr = "?" + query;
      } else {
        queryStr = "";
      }
      url = "https://" + connect + path + queryStr;
    }

    // Only https is accepted, plus plain http to the emulator's host loopback.
    Uri uri = Uri.parse(url);
    // Checked after the rewrite, so a url built from `connect` is always https. Anything else
    // passes only as http to host 10.0.2.2.
    if (!Objects.equals(uri.getScheme(), "https")
      && (!Objects.equals(uri.getScheme(), "http")
      || !Objects.equals(uri.getHost(), "10.0.2.2"))) {
      throw new UpdateException("bad_args");
    }

    Request.Builder builder = new Request.Builder();
    builder.url(url);
    // Without this, OkHttp asks for gzip and decompresses on its own. Byte counts, Content-Length
    // and ranges would then no longer match the file's bytes.
    builder.header("Accept-Encoding", "identity");

    if (host != null) {
      builder.header("Host", host);
    }

    // `If-Range` makes the server send the whole file again when the stored validator
    // no longer matches.
    File etag = new File(part.getPath() + ".etag");
    File etagSource = etag.exists() ? etag : null;
    String etagFile = null;
    if (etagSource != null) {
      // The stored validator is trimmed; an empty file leaves If-Range unset.
      etagFile = StringsKt.trim(FilesKt.readText(etagSource, Charsets.UTF_8)).toString();
    }

    if (resuming) {
      // Example: 400 bytes on disk gives "bytes=400-", asking for everything from the 401st byte
      // on.
      builder.header("Range", "bytes=" + bytes + "-");
      if (etagFile != null && etagFile.length() != 0) {
        builder.header("If-Range", etagFile);
      }
    }

    OkHttpClient client;
    if (connect != null) {
      client = (OkHttpClient) frontedDelegate.getValue();
    } else {
      client = (OkHttpClient) plainDelegate.getValue();
    }

    Request request = builder.build();
    // Kept in currentCall before execute, so cancel() can interrupt it; try-with-resources closes
    // the response on every exit.
    RealCall call = new RealCall(client, request, false);
    currentCall = call;
    try (Response response = call.execute()) {
      ResponseBody body = response.body();
      long contentLength;
      if (body != null) {
        contentLength = body.contentLength();
      } else {
        // -1 marks an unknown length for parseRange, which also gets the status code, the bytes
        // already held, the expected size and Content-Range.
        contentLength = -1;
      }
      String contentRange = response.headers().get("Content-Range");
      RangeResult range = UpdateHelper.parseRange(
          response.code(), bytes, size, contentRange, contentLength);

      // The label only feeds the log line below.
      String answer;
      if (range.equals(RangeStatus.APPEND)) {
        answer = "append";
      } else if (range.equals(RangeStatus.REWRITE)) {
        answer = "rewrite";
      } else if (range.equals(RangeStatus.COMPLETE)) {
        answer = "complete";
      } else if (range instanceof RangeFailure) {
        answer = "fail (" + ((RangeFailure) range).reason + ")";
      } else {
        throw new NoWhenBranchMatchedException();
      }
      Log.i(TAG, "update: answer " + response.code() + ", " + answer);

      // A failure reason becomes the UpdateException message and then the promise's error code;
      // COMPLETE finishes from the part file without reading the body.
      if (range instanceof RangeFailure) {
        throw new UpdateException(((RangeFailure) range).reason);
      } else if (range.equals(RangeStatus.COMPLETE)) {
        return finish(part, dest, size);
      } else if (!range.equals(RangeStatus.REWRITE) && !range.equals(RangeStatus.APPEND)) {
        throw new NoWhenBranchMatchedException();
      }

      // An ETag wins over Last-Modified as the resume anchor.
      boolean append = range.equals(RangeStatus.APPEND);
      String validator = response.headers().get("ETag");
      // Saved on both append and rewrite, replacing any older anchor, so the next resume sends
      // this response's validator.
      if (validator == null) {
        validator = response.headers().get("Last-Modified");
      }
      if (validator != null) {
        FilesKt.writeText(new File(part.getPath() + ".etag"), validator, Charsets.UTF_8);
      }

      ResponseBody answerBody = response.body();
      if (answerBody == null) {
        throw new UpdateException("empty");
      }
      // A rewrite starts the part file over.
      if (!append) {
        bytes = 0L;
      }

      try (FileOutputStream out = new FileOutputStream(part, append);
           InputStream in = answerBody.source().inputStream()) {
        byte[] buffer = new byte[65536];
        long started = System.currentTimeMillis();
        long windowStart = started;
        long windowBytes = 0;
        // Each pass checks cancel, reads up to 64 KiB, enforces the time limits and the size cap,
        // then writes and publishes progress.
        while (true) {
          // Checked between reads; a read that is blocked is ended by cancel() aborting the call.
          if (cancelled) {
            throw new UpdateException("cancelled");
          }
          int read = in.read(buffer);
          if (read < 0) {
            break;
          }
          bytes += read;
          windowBytes += read;
          long now = System.currentTimeMillis();

          // At most an hour in all, and at least 64 KiB in every minute.
          String kind;
          // The time checks run only when a read returns; a read that stalls completely is ended
          // instead by the client's 15 s read timeout.
          long windowMs = now - windowStart;
          // The one-hour cap is measured from the start of this response, not across resumed
          // attempts.
          if (now - started > 3600000L) {
            kind = "too_long";
          } else if (windowMs >= 60000L &&
              windowBytes < 65536L * windowMs / 60000L) {
            kind = "too_slow";
          } else {
            kind = null;
          }

          if (kind != null) {
            throw new UpdateException(kind);
          } else if (windowMs >= 60000L) {
            windowStart = now;
            windowBytes = 0;
          }
          // More bytes than the expected size means the file is wrong.
          if (bytes > size) {
            throw new UpdateException("size");
          }
          out.write(buffer, 0, read);
          progress = DownloadProgress.copyDefault(progress, bytes, null, 13);
        }
        in.close();
        // Forces the data to disk before finish() renames the file, so the renamed APK is not left
        // with unwritten data.
        out.getFD().sync();
      }
      // The stream ended early; the part file and validator stay for a later resume.
      if (bytes != size) {
        throw new UpdateException("short");
      }
      return finish(part, dest, size);
    }
  }

  /** Moves the complete part file into place. */
  private String finish(final File part, final File dest, final long size) throws UpdateException {
    // The length is checked again because the DONE and COMPLETE paths reach here without streaming
    // anything.
    long partLength = part.length();
    if (partLength != size) {
      throw new UpdateException("size");
    }

    // Any existing destination is removed first so the rename does not meet it.
    dest.delete();
    boolean renamed = part.renameTo(dest);
    if (!renamed) {
      throw new UpdateException("io");
    }

    // The validator belongs to the part file and is dropped with it, so a later download does not
    // send a stale If-Range.
    new File(part.getPath() + ".etag").delete();
    progress = new DownloadProgress("done", size, size, null);
    String path = dest.getPath();
    return path;
  }

  /**
   * Reads the package name, version code and signer digests from the APK file. An unparsable
   * archive gives a null name, version 0 and no signers.
   */
  private ArchiveInfo archive(final PackageManager manager, final String path)
      throws IOException, NoSuchAlgorithmException {
    PackageInfo info;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      info = manager.getPackageArchiveInfo(path,
          PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
    } else {
      info = manager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
    }
    if (info == null) {
      return new ArchiveInfo(null, 0L, SetsKt.emptySet());
    }
    return new ArchiveInfo(info.packageName, UpdateHelper.versionCode(Companion, info),
        signers(info, true));
  }

  /**
   * Returns null when there is no SigningInfo, so the caller falls back to the legacy signatures.
   * With more than one signer only the current contents signers are used; otherwise withHistory
   * selects the rotation lineage.
   */
  private Signature[] fromSigningInfo(final PackageInfo info, final boolean withHistory) {
    SigningInfo signingInfo = info.signingInfo;
    if (signingInfo == null) {
      return null;
    }
    if (signingInfo.hasMultipleSigners()) {
      return signingInfo.getApkContentsSigners();
    }
    if (withHistory) {
      return signingInfo.getSigningCertificateHistory();
    }
    return signingInfo.getApkContentsSigners();
  }

  // SHA-256 digests of the signing certificates, as hex.
  private Set<String> signers(final PackageInfo info, final boolean withHistory)
      throws IOException, NoSuchAlgorithmException {
    Signature[] signatures;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      signatures = fromSigningInfo(info, withHistory);
    } else {
      signatures = null;
    }
    if (signatures == null) {
      signatures = info.signatures;
    }
    if (signatures == null) {
      signatures = new Signature[0];
    }
    ArrayList<String> digests = new ArrayList<>(signatures.length);
    for (Signature signature : signatures) {
      // A fresh MessageDigest is taken for each certificate, so no digest state carries over
      // between them.
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
      digests.add(UpdateHelper.hex(digest));
    }
    return CollectionsKt.toSet(digests);
  }

  /**
   * Unlike archive(), passes withHistory false, so the installed side offers only its current
   * certificates while the APK side includes its lineage.
   */
  private Set<String> installedSigners(final PackageManager manager)
      throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
    PackageInfo packageInfo;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo = manager.getPackageInfo(context.getPackageName(),
          PackageManager.GET_SIGNING_CERTIFICATES);
    } else {
      packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    }
    return signers(packageInfo, false);
  }

  // True when the file lies directly in the updates directory.
  private boolean inUpdates(final File file) throws IOException {
    File parent = file.getCanonicalFile().getParentFile();
    String parentPath = parent != null ? parent.getCanonicalPath() : null;
    return Objects.equals(parentPath, UpdateHelper.updatesDir(context).getCanonicalPath());
  }

  @ReactMethod
  public void progress(final Promise promise) throws JSONException {
    // Read once, so all four fields come from the same snapshot; a null error is sent as JSON
    // null.
    DownloadProgress current = progress;
    JSONObject out = new JSONObject()
        .put("state", current.state)
        .put("bytes", current.bytes)
        .put("size", current.size)
        .put("error", current.error != null ? current.error : JSONObject.NULL);
    promise.resolve(out.toString());
  }

  @ReactMethod
  public void cancel(final Promise promise) {
    cancelled = true;
    Call call = currentCall;
    if (call != null) {
      ((RealCall) call).cancel();
    }
    promise.resolve(null);
  }

  @ReactMethod
  public void clean(final String keepName, final Promise promise) {
    File dir = UpdateHelper.updatesDir(context);
    File[] children = dir.listFiles();
    if (children != null) {
      for (File child : children) {
        if (keepName != null && keepName.length() != 0) {
          String childName = child.getName();
          boolean contains = StringsKt.contains(childName, keepName, false);
          if (contains) continue;
        }
        child.delete();
      }
    }
    promise.resolve(null);
  }

  @ReactMethod
  public void verify(final String argsJson, final Promise promise) {
    Thread worker = new Thread(() -> runVerify(argsJson, promise));
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * The path must lie directly in the updates directory. It gathers the archive's package, version
   * and signers, the installed signers, the actual SHA-256 and the running app's version code for
   * checkUpdate. Any verdict other than "ok" deletes the file, but still resolves. Missing JSON
   * keys or I/O errors reject with the exception class name.
   */
  private void runVerify(final String argsJson, final Promise promise) {
    try {
      JSONObject args = new JSONObject(argsJson);
      File file = new File(args.getString("path"));
      if (!inUpdates(file)) {
        promise.reject("bad_args", "bad_args");
        return;
      }
      PackageManager pm = context.getPackageManager();
      ArchiveInfo archive = archive(pm, file.getPath());
      Set<String> installed = installedSigners(pm);
      long size = args.getLong("size");
      long length = file.length();
      String sha256 = args.getString("sha256");
      String actualSha256 = UpdateHelper.sha256(Companion, file);
      String packageName = args.getString("package");
      long versionCode = args.getLong("versionCode");
      PackageInfo self = pm.getPackageInfo(context.getPackageName(), 0);
      String verdict = UpdateHelper.checkUpdate(size, length, sha256, actualSha256, packageName,
          versionCode, archive, UpdateHelper.versionCode(Companion, self), installed);
      if (!verdict.equals("ok")) {
        Log.w(TAG, "update: check failed (" + verdict + ")");
        file.delete();
      }
      promise.resolve(verdict);
    } catch (Exception e) {
      promise.reject("verify", e.getClass().getSimpleName());
    }
  }

  @ReactMethod
  public void install(final String path, final boolean resume, final Promise promise) {
    Thread worker = new Thread(() -> runInstall(path, resume, promise));
    worker.setDaemon(true);
    worker.start();
  }

  private void runInstall(final String path, final boolean resume, final Promise promise) {
    try {
      File file = new File(path);
      // The same updates-directory rule as verify, plus the file must exist.
      if (!inUpdates(file) || !file.exists()) {
        promise.reject("bad_args", "bad_args");
        return;
      }
      boolean connected;
      // Any throwable from the VPN status, including a malformed JSON reply, counts as not
      // connected.
      try {
        connected = Objects.equals(
            new JSONObject(VpnUtilKt.statusJson()).optString("state"), "connected");
      } catch (Throwable t) {
        connected = false;
      }
      // The tunnel comes back after the update only if it was up and the caller asked for it.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
          .putBoolean(KEY_RESUME, resume && connected).commit();
      PackageInstaller installer = context.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      // Ties the session to this app's own package, with the file length as the size hint.
      params.setAppPackageName(context.getPackageName());
      params.setSize(file.length());
      int sessionId = installer.createSession(params);
      try (PackageInstaller.Session session = installer.openSession(sessionId)) {
        // Streams the whole file as "base.apk" from offset 0, and fsync flushes the staged bytes
        // before commit.
        try (OutputStream out = session.openWrite("base.apk", 0L, file.length())) {
          try (FileInputStream in = new FileInputStream(file)) {
            ByteStreamsKt.copyTo(in, out, 65536);
          }
          session.fsync(out);
        }
        // The installer adds its status extras to this intent, so it must be mutable on S and
        // later. Using sessionId as the request code keeps each session's PendingIntent separate.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, sessionId,
            new Intent(context, InstallResultReceiver.class).setPackage(context.getPackageName()),
            flags);
        // Set before commit, so a reader sees "pending" as soon as the session is handed over.
        installState = "pending";
        session.commit(broadcast.getIntentSender());
        Log.i(TAG, "update: handed to the installer");
      } catch (Exception e) {
        // A session that was not handed over is dropped with what it staged.
        installer.abandonSession(sessionId);
        throw e;
      }
      promise.resolve(Boolean.TRUE);
    } catch (Exception e) {
      Log.w(TAG, "update: install failed (" + e.getClass().getSimpleName() + ")");
      installState = "failure";
      promise.reject("install", e.getClass().getSimpleName());
    }
  }

  @ReactMethod
  public void installState(final Promise promise) {
    promise.resolve(installState);
  }

  @ReactMethod
  public void notifyReady(final String title, final String text, final Promise promise) {
    try {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannels.prepare();
        manager.createNotificationChannel(NotificationChannels.updates(title));
      }
      PendingIntent activity = PendingIntent.getActivity(context, 0,
          new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      NotificationBuilder builder = new NotificationBuilder(context, CHANNEL);
      Notification base = builder.notification;
      base.icon = android.R.drawable.stat_sys_download_done;
      builder.contentTitle = NotificationBuilder.limitLength(title);
      builder.contentText = NotificationBuilder.limitLength(text);
      builder.contentIntent = activity;
      base.flags |= Notification.FLAG_AUTO_CANCEL;
      Notification notification = builder.build();
      manager.notify(NOTIFICATION_ID, notification);
      promise.resolve(Boolean.TRUE);
    } catch (Exception e) {
      promise.resolve(Boolean.FALSE);
    }
  }

  @ReactMethod
  public void openInstallSettings(final Promise promise) {
    try {
      Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
          Uri.parse("package:" + context.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      promise.resolve(Boolean.TRUE);
    } catch (Exception e) {
      promise.reject("settings", e.getClass().getSimpleName());
    }
  }

}
