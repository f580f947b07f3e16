/*
 * Wraps a PC-side HTTP service whose base URL and token are kept in the private "ear" preferences.
 * Each request passes through open, which sets the token header and timeouts, and then read, which
 * turns a status of 400 or more into an HttpError. call adds an optional JSON body on top of those
 * two, and the job methods build paths and bodies on top of call. upload sends a file in chunks
 * and resumes from whatever size the server reports, while start can include a SHA-256 of the
 * audio so the server can compare it.
 */
package net.fenmeno.scribe;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Client for the Ear on the PC: creates jobs, uploads audio, starts work and
 * fetches the finished output. Only https:// servers count as configured.
 */
final class Ear {

    private Ear() {}

    static SharedPreferences sp(Context c) {
        // The application context is used, so any Context passed in reaches the same preference
        // store.
        return c.getApplicationContext().getSharedPreferences("ear", Context.MODE_PRIVATE);
    }

    /** Base URL without a trailing slash, e.g. https://ear.example */
    static String base(Context c) {
        String s = sp(c).getString("server", "").trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    static String key(Context c) { return sp(c).getString("key", "").trim(); }

    static boolean configured(Context c) {
        // This checks only the scheme and that a key is present; it never contacts the server.
        return base(c).startsWith("https://") && !key(c).isEmpty();
    }

    /** Opens a connection to the Ear with the token set. */
    private static HttpURLConnection open(Context c, String method, String path)
            throws Exception {
        URL url = new URL(base(c) + path);
        HttpURLConnection h = (HttpURLConnection) url.openConnection();
        h.setRequestMethod(method);
        h.setConnectTimeout(10_000);
        h.setReadTimeout(60_000);
        h.setRequestProperty("X-Ear-Token", key(c));
        return h;
    }

    private static String read(HttpURLConnection h) throws Exception {
        int code = h.getResponseCode();
        // getErrorStream can return null, which is why the read below is guarded.
        InputStream in = code >= 400 ? h.getErrorStream() : h.getInputStream();
        String s = "";
        if (in != null) {
            try (in) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Reading stops once read returns 0 or -1.
                for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
                s = b.toString("UTF-8");
            }
        }
        if (code >= 400) {
            String msg = s;
            // A JSON body with "error" supplies the message, e.g. 404 with {"error":"no job"}
            // becomes "PC answered 404: no job"; any other body is used raw.
            try { msg = new JSONObject(s).optString("error", s); } catch (Exception ignored) {}
            throw new HttpError(code, msg);
        }
        return s;
    }

    /** A failed call, carrying the HTTP status code. */
    static final class HttpError extends Exception {
        final int code;
        HttpError(int code, String msg) {
            super("PC answered " + code + ": " + msg);
            this.code = code;
        }
    }

    static String call(Context c, String method, String path, JSONObject body) throws Exception {
        HttpURLConnection h = open(c, method, path);
        try {
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                h.setDoOutput(true);
                h.setRequestProperty("Content-Type", "application/json");
                // The fixed length is the UTF-8 byte count, not the character count, so the
                // Content-Length matches what is written.
                h.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = h.getOutputStream()) { out.write(bytes); }
            }
            return read(h);
        } finally {
            // The connection is disconnected even when read throws HttpError.
            h.disconnect();
        }
    }

    static JSONObject health(Context c) throws Exception {
        return new JSONObject(call(c, "GET", "/health", null));
    }

    static JSONObject item(Context c, String id) throws Exception {
        return new JSONObject(call(c, "GET", "/jobs/" + id, null));
    }

    static String create(Context c, String kind, String name, String url) throws Exception {
        JSONObject b = new JSONObject().put("kind", kind).put("name", name);
        if (url != null) b.put("url", url);
        // getString throws if the reply has no "id".
        return new JSONObject(call(c, "POST", "/jobs", b)).getString("id");
    }

    /** Asks the Ear to redo a job between start and end; returns the new job id. */
    static String redo(Context c, String id, double start, double end)
            throws Exception {
        JSONObject b = new JSONObject().put("start", start).put("end", end);
        return new JSONObject(call(c, "POST", "/jobs/" + id + "/redo", b)).getString("id");
    }

    static void start(Context c, String id) throws Exception {
        call(c, "POST", "/jobs/" + id + "/start", new JSONObject());
    }

    /** Start, telling the Ear the SHA-256 of the audio we believe we sent. */
    static void start(Context c, String id, File audio) throws Exception {
        // If the audio is missing, this falls back to a plain start with an empty JSON body.
        if (audio == null || !audio.exists()) { start(c, id); return; }
        JSONObject b = new JSONObject().put("sha256", new JSONObject()
                .put(audio.getName(), sha256(audio)));
        call(c, "POST", "/jobs/" + id + "/start", b);
    }

    /** True when the Ear refused a start because our audio checksum did not match. */
    static boolean checksumMismatch(HttpError e) {
        // String.valueOf guards against a null message; the message carries the server's error
        // text through HttpError.
        return e.code == 409 && String.valueOf(e.getMessage()).contains("checksum");
    }

    static String sha256(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the result is 64 characters long.
        for (byte x : md.digest()) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    // A resumable upload: read where the Ear says it got to, continue there,
    // in chunks of at most two megabytes.
    static final long CHUNK = 2L << 20;

    static void upload(Context c, String id, File f) throws Exception {
        // The first offset is whatever the server already holds for this name, or 0 if it has
        // nothing.
        long have = sizeOnPc(c, id, f.getName());
        long size = f.length();
        byte[] buf = new byte[(int) CHUNK];
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            while (have < size) {
                // Example: with a 5 MiB file and have at 4 MiB, want is min(2 MiB, 1 MiB), so the
                // last chunk is 1 MiB.
                int want = (int) Math.min(buf.length, size - have);
                // The file is re-seeked on every pass because have comes from the server rather
                // than from offset plus want.
                raf.seek(have);
                raf.readFully(buf, 0, want);
                HttpURLConnection h = open(c, "PUT",
                        "/jobs/" + id + "/files/" + URLEncoder.encode(f.getName(), "UTF-8")
                        + "?offset=" + have);
                try {
                    h.setDoOutput(true);
                    h.setFixedLengthStreamingMode(want);
                    try (OutputStream out = h.getOutputStream()) { out.write(buf, 0, want); }
                    // Continue from the size the Ear reports back; on 409 ask it again.
                    try {
                        // The loop ends only when the size the server reports reaches the local
                        // file length.
                        have = new JSONObject(read(h)).getLong("size");
                    } catch (HttpError e) {
                        // Any error other than 409 ends the upload. Calling upload again resumes
                        // it, because the starting point is read from the server.
                        if (e.code != 409) throw e;
                        have = sizeOnPc(c, id, f.getName());
                    }
                } finally {
                    h.disconnect();
                }
            }
        }
    }

    static long sizeOnPc(Context c, String id, String name) throws Exception {
        JSONObject j = item(c, id);
        JSONObject files = j.optJSONObject("files");
        // If either the "files" object or this name is absent, the size counts as 0.
        return files == null ? 0 : files.optLong(name, 0);
    }

    /** A finished output file, as text. */
    static String text(Context c, String id, String name) throws Exception {
        // Returns the response body decoded as UTF-8, and throws HttpError when the status is 400
        // or more.
        return call(c, "GET", "/jobs/" + id + "/out/" + name, null);
    }
}
