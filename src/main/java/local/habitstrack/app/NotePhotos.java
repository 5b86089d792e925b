/*
 * Turns images picked by URI into upright JPEGs with a longest edge of at most EDGE pixels. Each
 * is stored in a no-backup folder, named by the SHA-256 hex of its bytes. serve hands these files,
 * or downsampled thumbnails, to the WebView on a reserved host. ids collects the photo ids a
 * habits document references. clean uses that set to delete unreferenced files, exportTo to pack
 * the photos into a ZIP after habits.json, and importFrom to require that an archive carries
 * exactly those photos. clean shares the HabitStore.class lock and runs once per process.
 */
package local.habitstrack.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AtomicFile;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class NotePhotos {
    // WebView からはこの予約ホストで画像を参照する。パスは内容の SHA-256
    private static final String HOST = "photos.habittap.invalid";
    /**
     * 64 lowercase hex characters, the length and alphabet that digest produces. file, ids, clean
     * and the import entry names all check against it.
     */
    private static final String ID = "[0-9a-f]{64}";
    /**
     * Longest edge in pixels for stored photos, and the most allowed for photos taken in by
     * import.
     */
    private static final int EDGE = 1600;
    /**
     * Static, so it spans every instance in the process. It is read and set only under the
     * HabitStore.class lock.
     */
    private static boolean cleaned;

    private final Context context;
    private final File folder;

    NotePhotos(Context context) {
        this.context = context.getApplicationContext();
        // The folder sits under the no-backup directory, so the platform's automatic backup skips
        // these files.
        folder = new File(context.getNoBackupFilesDir(), "note-images");
    }

    private File file(String id) throws IOException {
        // パス連結前に厳格に検証し、英数字外（特に /）で
        // file() が逃げ出せないことをこの関数自身が保証する
        if (!id.matches(ID)) throw new IOException();
        return new File(folder, id + ".jpg");
    }

    /**
     * Hex-encodes the SHA-256 and keeps leading zeros. Adding 0x100 makes every byte three hex
     * digits, and the first is dropped: byte 0x0A gives 266, then "10a", then "0a". The result is
     * always 64 lowercase characters.
     */
    private static String digest(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(Integer.toHexString((b & 0xff) + 0x100).substring(1, 3));
        }
        return sb.toString();
    }

    private void store(String id, byte[] data) throws IOException {
        // HabitStore.MAX is 8 MiB, the same cap that export and import entries use. The folder is
        // created on the first store.
        if (data.length > HabitStore.MAX || !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException();
        }
        File target = file(id);
        // 内容アドレス方式なので、同じ内容が既にあれば書き直さない
        if (target.isFile() && Arrays.equals(data, HabitStore.bounded(new FileInputStream(target)))) return;
        // 正規名は部分書き込みの中途半端なファイルを決して見せない
        AtomicFile file = new AtomicFile(target);
        FileOutputStream out = file.startWrite();
        try {
            out.write(data);
            file.finishWrite(out);
        } catch (IOException e) {
            // failWrite discards the partial temporary file before the error propagates.
            file.failWrite(out);
            throw e;
        }
    }

    private InputStream input(Uri uri) throws IOException {
        InputStream stream = context.getContentResolver().openInputStream(uri);
        // openInputStream can return null instead of throwing, so null is treated as a read
        // failure.
        if (stream == null) throw new IOException();
        return stream;
    }

    /**
     * Picks the power-of-two inSampleSize by doubling while largest / size is still at least twice
     * target. For a 4000-pixel side and a target of 1600: 4000 ≥ 3200 gives 2, then 2000 < 3200
     * stops, so the decode is about 2000 pixels. Images already under twice the target decode at
     * full size.
     */
    private static BitmapFactory.Options sampling(int width, int height, int target)
        throws IOException {
        // 寸法が取れないもの・異常に大きいものは拒む
        if (width <= 0 || height <= 0 || width > 100000 || height > 100000) {
            throw new IOException();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int largest = Math.max(width, height);
        for (options.inSampleSize = 1;
             largest / options.inSampleSize >= target * 2;
             options.inSampleSize *= 2);
        return options;
    }

    /**
     * Opens the URI three times because each pass uses up its stream: bounds only, then EXIF
     * orientation, then the sampled decode. It then scales, rotates and mirrors with one matrix
     * and draws onto a white canvas. It re-encodes as JPEG at quality 87, stores the bytes under
     * their digest and returns that digest.
     */
    String pick(Uri uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream stream = input(uri)) {
            BitmapFactory.decodeStream(stream, null, bounds);
        }
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream exif = input(uri)) {
            orientation = new ExifInterface(exif).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
            // 向きのない形式でも取り込みを止めない
        }
        Bitmap decoded;
        try (InputStream stream = input(uri)) {
            decoded = BitmapFactory.decodeStream(stream, null, sampling(
                bounds.outWidth, bounds.outHeight, EDGE));
        }
        if (decoded == null) throw new IOException();
        int width = decoded.getWidth();
        int height = decoded.getHeight();
        // Sampling has already left the longest edge below twice EDGE, and this scale finishes the
        // fit. A 2000 × 1500 decode gets 0.8, giving 1600 × 1200, and smaller images are never
        // enlarged.
        float scale = Math.min(1f, EDGE / (float) Math.max(width, height));
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_180
            || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) matrix.postRotate(180);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90
            || orientation == ExifInterface.ORIENTATION_TRANSPOSE) matrix.postRotate(90);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_270
            || orientation == ExifInterface.ORIENTATION_TRANSVERSE) matrix.postRotate(-90);
        // For the mirrored EXIF values, a horizontal flip follows whatever rotation was chosen
        // above.
        if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
            || orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL
            || orientation == ExifInterface.ORIENTATION_TRANSPOSE
            || orientation == ExifInterface.ORIENTATION_TRANSVERSE) matrix.postScale(-1, 1);
        // Rotation about the origin moves the image into negative coordinates. Mapping the source
        // rectangle gives the transformed box, and translating by its corner moves it back to 0,0.
        // A 1600 × 1200 image turned 90° spans x −1200..0, so it shifts right by 1200 onto a 1200
        // × 1600 bitmap.
        RectF box = new RectF(0, 0, width, height);
        matrix.mapRect(box);
        matrix.postTranslate(-box.left, -box.top);
        // 描き直して再圧縮するので、EXIF を含む元のメタデータは持ち込まない
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(box.width())),
            Math.max(1, Math.round(box.height())), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill gives transparent source pixels a white background in the opaque JPEG.
        canvas.drawColor(0xffffffff);
        canvas.drawBitmap(decoded, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        decoded.recycle();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 87, output)) throw new IOException();
        bitmap.recycle();
        byte[] data = output.toByteArray();
        // Identical output bytes give the same id, so picking the same result again reuses its
        // file.
        String id = digest(data);
        store(id, data);
        return id;
    }

    /**
     * Returns null for other hosts, so the WebView loads those itself. The only paths accepted are
     * /thumb/<id> and /image/<id>. A bad path, an invalid id, a missing file or an undecodable
     * image all give an empty 404. Responses carry Cache-Control: no-store.
     */
    WebResourceResponse serve(Uri uri) {
        if (!HOST.equals(uri.getHost())) return null;
        try {
            List<String> parts = uri.getPathSegments();
            if (parts.size() != 2) throw new IOException();
            File source = file(parts.get(1));
            InputStream stream;
            if ("thumb".equals(parts.get(0))) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // A missing or unreadable file leaves bounds that are not positive, and sampling
                // rejects them.
                BitmapFactory.decodeFile(source.getPath(), bounds);
                Bitmap thumbnail = BitmapFactory.decodeFile(source.getPath(),
                    sampling(bounds.outWidth, bounds.outHeight, 144));
                if (thumbnail == null) throw new IOException();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 82, output);
                thumbnail.recycle();
                stream = new ByteArrayInputStream(output.toByteArray());
            } else if ("image".equals(parts.get(0))) {
                stream = new FileInputStream(source);
            } else {
                throw new IOException();
            }
            return new WebResourceResponse("image/jpeg", null, 200, "OK",
                Collections.singletonMap("Cache-Control", "no-store"), stream);
        } catch (IOException ignored) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                null, new ByteArrayInputStream(new byte[0]));
        }
    }

    /**
     * Collects referenced photo ids in first-seen order with no duplicates, so export writes each
     * file once in a stable order. "photos" is an object whose values are arrays of ids. Any id
     * that does not match ID fails the whole document.
     */
    static Set<String> ids(JSONObject root) throws Exception {
        Set<String> ids = new LinkedHashSet<>();
        JSONArray habits = root.getJSONArray("habits");
        for (int i = 0; i < habits.length(); i++) {
            JSONObject habit = habits.getJSONObject(i);
            // photos の無い習慣は飛ばす。形の異なるものはここで失敗させる
            if (!habit.has("photos")) continue;
            JSONObject notes = habit.getJSONObject("photos");
            for (Iterator<String> keys = notes.keys(); keys.hasNext();) {
                JSONArray photos = notes.getJSONArray(keys.next());
                for (int j = 0; j < photos.length(); j++) {
                    String id = photos.getString(j);
                    if (!id.matches(ID)) throw new IOException();
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    // メインと予備のどちらかが参照する画像だけを残す。プロセスあたり一度だけ行う
    void clean(AtomicFile current, AtomicFile previous) {
        synchronized (HabitStore.class) {
            if (cleaned) return;
            // The flag is set before the work, so a failed pass is not retried in this process.
            cleaned = true;
            try {
                Set<String> live = new HashSet<>();
                // A source counts when its base file or its ".bak" sibling exists. If neither
                // source exists, live stays empty and every stored photo is deleted.
                for (AtomicFile source : new AtomicFile[] { current, previous }) {
                    if (source.getBaseFile().exists()
                        || new File(source.getBaseFile() + ".bak").exists()) {
                        live.addAll(ids(new JSONObject(HabitStore.read(source))));
                    }
                }
                File[] files = folder.listFiles();
                if (files != null) for (File file : files) {
                    String name = file.getName();
                    // Only names made of exactly 64 hex characters plus ".jpg" are touched, so
                    // other files in the folder are kept.
                    if (name.matches(ID + "[.]jpg") && !live.contains(name.substring(0, 64)))
                        file.delete();
                }
            } catch (Exception ignored) {
                // 参照集合を確定できなければ削除しない
            }
        }
    }

    /**
     * Without photos, the output is the bare JSON, and that is allowed only when no photo is
     * referenced. With photos, it writes a ZIP whose first entry is habits.json, followed by
     * photos/<id>.jpg entries; importFrom requires that layout. Closing the ZIP also closes
     * output, while the bare branch leaves output open.
     */
    void exportTo(JSONObject root, OutputStream output, boolean includePhotos)
        throws Exception {
        // ids runs first, so a malformed photo reference fails before anything is written.
        Set<String> ids = ids(root);
        byte[] habits = root.toString().getBytes(StandardCharsets.UTF_8);
        // This is the same 8 MiB cap that entry applies on import, so the JSON part can always be
        // read back.
        if (habits.length > HabitStore.MAX) throw new IOException();
        if (!includePhotos) {
            if (!ids.isEmpty()) throw new IOException();
            output.write(habits);
            return;
        }
        try (ZipOutputStream zip = new ZipOutputStream(output)) {
            zip.putNextEntry(new ZipEntry("habits.json"));
            zip.write(habits);
            zip.closeEntry();
            for (String id : ids) {
                byte[] data = HabitStore.bounded(new FileInputStream(file(id)));
                // 読めたファイルがその名前のダイジェストと一致することを確かめる
                if (!id.equals(digest(data))) throw new IOException();
                zip.putNextEntry(new ZipEntry("photos/" + id + ".jpg"));
                zip.write(data);
                zip.closeEntry();
            }
        }
    }

    /**
     * Reads to the end of the stream, or for a ZipInputStream to the end of the current entry, in
     * 8 KiB chunks. It fails as soon as the total would pass 8 MiB, rather than buffering the
     * rest.
     */
    private static byte[] entry(InputStream input) throws IOException {
        // 上限を超えるエントリは拒む
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int count = input.read(chunk); count != -1; count = input.read(chunk)) {
            if (output.size() + count > HabitStore.MAX) throw new IOException();
            output.write(chunk, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * Accepts either bare JSON that references no photos, or a ZIP that starts with habits.json
     * and then holds exactly one photos/<id>.jpg per referenced id. Each photo is stored as soon
     * as it passes its checks, so an archive that fails later can leave earlier photos on disk.
     * The JSON text is returned only when every check has passed.
     */
    String importFrom(InputStream input) throws Exception {
        // 生の JSON か ZIP かを先頭 2 バイトで判定する
        try (BufferedInputStream stream = new BufferedInputStream(input)) {
            // Two bytes are read and then reset, inside the mark limit of 4.
            stream.mark(4);
            // ZIP archives start with "PK"; anything else is read as bare JSON.
            boolean zip = stream.read() == 'P' && stream.read() == 'K';
            stream.reset();
            // try-with-resources allows a null resource and does not close it, which covers the
            // JSON path.
            try (ZipInputStream archive = zip ? new ZipInputStream(stream) : null) {
                if (zip) {
                    ZipEntry first = archive.getNextEntry();
                    if (first == null || !"habits.json".equals(first.getName())) throw new IOException();
                }
                // A fresh CharsetDecoder reports malformed input, so invalid UTF-8 is rejected
                // rather than replaced.
                String json = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(
                    entry(zip ? archive : stream))).toString();
                Set<String> expected = ids(new JSONObject(json));
                if (zip) while (true) {
                    ZipEntry entry = archive.getNextEntry();
                    if (entry == null) break;
                    String name = entry.getName();
                    if (!name.matches("photos/" + ID + "[.]jpg")) throw new IOException();
                    // Skips the 7-character "photos/" prefix to get the 64-character id.
                    String id = name.substring(7, 71);
                    // remove fails for ids the JSON does not reference and for a second entry with
                    // the same id.
                    if (!expected.remove(id)) throw new IOException();
                    byte[] data = entry(archive);
                    // 内容がダイジェストと一致しなければ拒む
                    if (!digest(data).equals(id)) throw new IOException();
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    // 寸法の取れる JPEG で、取り込み時の上限以内のものだけ受け入れる
                    if (!"image/jpeg".equals(bounds.outMimeType)
                        || bounds.outWidth <= 0 || bounds.outHeight <= 0
                        || Math.max(bounds.outWidth, bounds.outHeight) > EDGE) {
                        throw new IOException();
                    }
                    store(id, data);
                }
                // Every referenced photo must have arrived; for bare JSON this means none was
                // referenced.
                if (!expected.isEmpty()) throw new IOException();
                return json;
            }
        }
    }
}
