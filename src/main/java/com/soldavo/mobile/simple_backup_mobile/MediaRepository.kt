/*
 * Lists the device's photos and videos from MediaStore's Files table as metadata maps, counts
 * them, and serves their bytes and thumbnails by assetId. fetch builds its query through query,
 * selection and baseSelection, paging by offset and limit and optionally only past an _id, and
 * each row's localUri is what readChunk later opens. readChunk resolves the uri, passes it to
 * FolderRepository.verifyVersion, then opens the original through openOriginal and fills a buffer
 * with positional reads. RAW files that MediaStore files under no media type are matched by
 * file-name extension and given a MIME type from the companion table. readChunk reports read
 * failures as SourceUnavailableException, while thumbnail returns null instead.
 */
package com.soldavo.mobile.simple_backup_mobile

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.util.Size
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.nio.ByteBuffer

/**
 * Reads the device photo library via MediaStore.Files and reads file
 * content in chunks for upload.
 *
 * assetId = "android-<mediastore _id>".
 */
class MediaRepository(private val context: Context) {
    /**
     * A getter, so the resolver is fetched from the context on every use.
     */
    private val resolver get() = context.contentResolver
    /**
     * Every query and every uri built by uriFor points at the "external" volume of the Files
     * table.
     */
    private val filesUri = MediaStore.Files.getContentUri("external")

    // RELATIVE_PATH only exists from Android 10 (Q); older releases list no relative path.
    private val projection = listOfNotNull(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.SIZE,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.MEDIA_TYPE,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.DATE_MODIFIED,
        MediaStore.Files.FileColumns.DATE_TAKEN,
        MediaStore.Files.FileColumns.WIDTH,
        MediaStore.Files.FileColumns.HEIGHT,
        MediaStore.Files.FileColumns.DURATION,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Files.FileColumns.RELATIVE_PATH else null,
    ).toTypedArray()

    // Rows under MEDIA_TYPE_NONE whose file name ends in one of the
    // extensions of [RAW_MIME_BY_EXTENSION].
    private val rawAsFileClause: String =
        "(${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_NONE} AND (" +
            RAW_MIME_BY_EXTENSION.keys.joinToString(" OR ") { "LOWER(${MediaStore.Files.FileColumns.DISPLAY_NAME}) LIKE '%.$it'" } +
            "))"

    /**
     * "photos" takes images plus RAW-named rows of no media type, "videos" takes only videos, and
     * any other string takes both, for example "all" gives MEDIA_TYPE IN (image, video) OR the RAW
     * clause.
     */
    private fun baseSelection(type: String): String =
        when (type) {
            "photos" -> "(${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE} OR $rawAsFileClause)"
            "videos" -> "${MediaStore.Files.FileColumns.MEDIA_TYPE}=${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
            else -> "(${MediaStore.Files.FileColumns.MEDIA_TYPE} IN (${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE},${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}) OR $rawAsFileClause)"
        }

    /**
     * Drops the eight-character "android-" prefix, so "android-42" gives 42; a bare "42" is
     * accepted too, and anything non-numeric throws SourceUnavailableException.
     */
    private fun idFromAssetId(assetId: String): Long {
        val raw = if (assetId.startsWith("android-")) assetId.substring(8) else assetId
        return raw.toLongOrNull() ?: throw SourceUnavailableException("bad assetId: $assetId")
    }

    /** One page of [type] ("photos", "videos" or anything else for both),
     *  ordered by _id and limited to rows with an _id above [from] when it
     *  is positive. */
    fun fetch(type: String, offset: Int, limit: Int, newestFirst: Boolean = false, from: Long = 0): List<Map<String, Any?>> {
        // limit is the initial capacity, so a negative limit throws IllegalArgumentException here.
        val out = ArrayList<Map<String, Any?>>(limit)
        // A null cursor leaves the list empty.
        query(type, offset, limit, newestFirst, from)?.use { c ->
            // Indices once, not per row.
            val iId = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
            val iName = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
            val iSize = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
            val iMime = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
            val iMedia = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MEDIA_TYPE)
            val iAdded = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
            val iModified = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED)
            val iTaken = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_TAKEN)
            val iWidth = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.WIDTH)
            val iHeight = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.HEIGHT)
            val iDuration = c.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DURATION)
            // Not the throwing variant: below Android 10 the column is not projected, this returns
            // -1, and the row code checks iPath < 0.
            val iPath = c.getColumnIndex(MediaStore.Files.FileColumns.RELATIVE_PATH)
            while (c.moveToNext()) {
                val id = c.getLong(iId)
                // DATE_TAKEN is in milliseconds; null counts as not taken.
                val takenMs = if (c.isNull(iTaken)) 0L else c.getLong(iTaken)
                // Seconds either way: DATE_TAKEN 1700000000500 gives 1700000000, and 0 falls back
                // to DATE_ADDED, which is already in seconds.
                val createdAt = if (takenMs > 0) takenMs / 1000 else c.getLong(iAdded)
                // Only MEDIA_TYPE_VIDEO counts as video, so RAW rows filed under no media type are
                // reported as photos.
                val isVideo = c.getInt(iMedia) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                // For id 42 this is "media_42", which has no extension and so matches no RAW
                // entry.
                val name = c.getString(iName) ?: "media_$id"
                // A missing or generic MIME type is replaced by the RAW type of the extension.
                val mime = c.getString(iMime).let {
                    // "IMG_1.CR2" with "application/octet-stream" becomes "image/x-canon-cr2"; an
                    // unknown extension keeps the original value, and a null one then falls to
                    // octet-stream.
                    if (it.isNullOrEmpty() || it == "application/octet-stream")
                        RAW_MIME_BY_EXTENSION[extensionOf(name)] ?: it
                    else it
                } ?: "application/octet-stream"
                // Null width, height or duration become 0. Duration goes from milliseconds to
                // seconds, 1500 to 1.5. Leading and trailing slashes are trimmed from
                // relativePath, "DCIM/Camera/" to "DCIM/Camera"; without the column it is "".
                out.add(mapOf(
                    "assetId" to "android-$id",
                    "fileName" to name,
                    "relativePath" to (if (iPath < 0 || c.isNull(iPath)) "" else c.getString(iPath).trim('/')),
                    "fileSize" to c.getLong(iSize),
                    "mimeType" to mime,
                    "mediaType" to if (isVideo) "video" else "photo",
                    "createdAt" to iso(createdAt),
                    "modifiedAt" to iso(c.getLong(iModified)),
                    "width" to if (c.isNull(iWidth)) 0 else c.getInt(iWidth),
                    "height" to if (c.isNull(iHeight)) 0 else c.getInt(iHeight),
                    "duration" to if (c.isNull(iDuration)) 0.0 else c.getLong(iDuration) / 1000.0,
                    "checksum" to null,
                    "platform" to "android",
                    "livePhotoId" to null,
                    "resourceRole" to null,
                    // The URI [readChunk] reads the bytes from.
                    "localUri" to uriFor(id).toString(),
                    "isICloudPlaceholder" to false,
                ))
            }
        }
        // Rows come in the _id order chosen in query.
        return out
    }

    /**
     * Sorts by _id in the direction newestFirst picks; offset counts rows after the from filter is
     * applied.
     */
    private fun query(type: String, offset: Int, limit: Int, newestFirst: Boolean, from: Long): Cursor? {
        val dir = if (newestFirst) "DESC" else "ASC"
        // From Android 8 the selection, sort, limit and offset travel as Bundle query arguments.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val args = Bundle().apply {
                putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection(type, from))
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "${MediaStore.Files.FileColumns._ID} $dir")
                putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
                putInt(ContentResolver.QUERY_ARG_OFFSET, offset)
            }
            resolver.query(filesUri, projection, args, null)
        } else {
            // Older releases take LIMIT and OFFSET appended to the sort order.
            resolver.query(filesUri, projection, selection(type, from), null,
                "${MediaStore.Files.FileColumns._ID} $dir LIMIT $limit OFFSET $offset")
        }
    }

    /** [baseSelection] of [type], limited to rows with an _id above [from]
     *  when it is positive. */
    private fun selection(type: String, from: Long = 0): String {
        // Example: from 100 gives "(base) AND _id > 100"; from 0 or below adds no filter.
        val base = baseSelection(type)
        // The parentheses keep the OR inside base from swallowing the _id condition.
        return if (from > 0) "($base) AND ${MediaStore.Files.FileColumns._ID} > $from" else base
    }

    /** Number of photos and videos and their total size in bytes. */
    fun counts(): Map<String, Long> {
        // One query per kind; bytes sums both.
        var photos = 0L; var videos = 0L; var bytes = 0L
        for ((kind, isVideo) in listOf("photos" to false, "videos" to true)) {
            // selection without from, so every matching row is counted; "photos" includes the RAW
            // rows.
            resolver.query(filesUri, arrayOf(MediaStore.Files.FileColumns.SIZE), selection(kind), null, null)
                ?.use { c ->
                    var n = 0L; var sum = 0L
                    // SIZE is the only projected column, hence index 0.
                    while (c.moveToNext()) { n++; sum += c.getLong(0) }
                    if (isVideo) videos = n else photos = n
                    bytes += sum
                }
        }
        // Keys are "photos", "videos" and "totalBytes".
        return mapOf("photos" to photos, "videos" to videos, "totalBytes" to bytes)
    }

    /** One chunk of the file: exactly [length] bytes starting at [offset],
     *  or a [SourceUnavailableException]. */
    fun readChunk(assetId: String, offset: Long, length: Int, localUri: String?): ByteArray {
        // The uri the enumeration read, else one derived from the _id.
        val uri = if (!localUri.isNullOrEmpty()) Uri.parse(localUri) else uriFor(idFromAssetId(assetId))
        // Runs before the file is opened, with both the assetId and the uri that will be read.
        FolderRepository.verifyVersion(context, assetId, uri)
        return try {
            // use closes the descriptor and the channel on every path.
            openOriginal(uri).use { fd ->
                FileInputStream(fd.fileDescriptor).channel.use { ch ->
                    val buf = ByteBuffer.allocate(length)
                    // Positional reads leave the channel position alone, so the offset is tracked
                    // here.
                    var pos = offset
                    // Positional reads until the buffer is full or the file ends.
                    while (buf.hasRemaining()) {
                        // A read may return fewer bytes than remain; -1 marks end of file.
                        val read = ch.read(buf, pos)
                        if (read < 0) break
                        pos += read
                    }
                    // Example: length 1000 at offset 9500 of a 10000-byte file reads 500, hits -1
                    // and throws, so callers must size the last chunk to what is left.
                    if (buf.position() != length)
                        throw SourceUnavailableException("short read: ${buf.position()} of $length at $offset")
                    buf.array()
                }
            }
        } catch (e: SourceUnavailableException) {
            // Rethrown as is so the short-read message is not wrapped again.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a permission or I/O error, becomes
            // SourceUnavailableException with its message and cause.
            throw SourceUnavailableException(e.message ?: "read failed", e)
        }
    }

    // Opens the unredacted original where the API offers it, falling back
    // to the plain uri if that is refused.
    private fun openOriginal(uri: Uri): ParcelFileDescriptor {
        // setRequireOriginal can throw, for example without the needed permission; the plain uri
        // is used then.
        val original = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try { MediaStore.setRequireOriginal(uri) } catch (_: Exception) { uri }
        } else uri
        val fd = try {
            resolver.openFileDescriptor(original, "r")
        } catch (e: Exception) {
            // When no original uri was obtained there is nothing different to retry with.
            if (original == uri) throw e
            resolver.openFileDescriptor(uri, "r")
        }
        // openFileDescriptor may return null; that becomes SourceUnavailableException.
        return fd ?: throw SourceUnavailableException("cannot open $uri")
    }

    /**
     * From Android 10 the thumbnail is sized to width by height; before that MINI_KIND is used and
     * the requested size plays no part. Any exception yields null.
     */
    fun thumbnail(assetId: String, width: Int, height: Int): ByteArray? {
        val id = idFromAssetId(assetId)
        return try {
            val bmp = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                resolver.loadThumbnail(uriFor(id), Size(width, height), null)
            else
                @Suppress("DEPRECATION")
                MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null)
            // Encoded as JPEG at quality 80; a null bitmap gives null.
            bmp?.let { val o = ByteArrayOutputStream(); it.compress(Bitmap.CompressFormat.JPEG, 80, o); o.toByteArray() }
        } catch (_: Exception) { null }
    }

    /**
     * The same uri form fetch stores as localUri.
     */
    fun uriFor(id: Long): Uri = ContentUris.withAppendedId(filesUri, id)

    /**
     * Seconds to UTC ISO 8601, for example 0 gives "1970-01-01T00:00:00Z"; a new formatter is
     * built on each call.
     */
    private fun iso(secs: Long): String {
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US)
        sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
        return sdf.format(java.util.Date(secs * 1000))
    }

    companion object {
        /**
         * Keys are lowercase to match extensionOf and the LOWER() comparison in rawAsFileClause.
         */
        val RAW_MIME_BY_EXTENSION = mapOf(
            "dng" to "image/x-adobe-dng", "cr2" to "image/x-canon-cr2", "cr3" to "image/x-canon-cr3",
            "crw" to "image/x-canon-crw", "nef" to "image/x-nikon-nef", "nrw" to "image/x-nikon-nrw",
            "arw" to "image/x-sony-arw", "srf" to "image/x-sony-srf", "sr2" to "image/x-sony-sr2",
            "orf" to "image/x-olympus-orf", "raf" to "image/x-fuji-raf", "rw2" to "image/x-panasonic-rw2",
            "rwl" to "image/x-leica-rwl", "pef" to "image/x-pentax-pef", "srw" to "image/x-samsung-srw",
            "3fr" to "image/x-hasselblad-3fr", "fff" to "image/x-hasselblad-fff", "iiq" to "image/x-phaseone-iiq",
            "kdc" to "image/x-kodak-kdc", "dcr" to "image/x-kodak-dcr", "mrw" to "image/x-minolta-mrw",
            "erf" to "image/x-epson-erf", "mef" to "image/x-mamiya-mef", "mos" to "image/x-leaf-mos",
            "x3f" to "image/x-sigma-x3f", "gpr" to "image/x-gopro-gpr", "raw" to "image/x-raw",
        )
        /**
         * Text after the last dot, lowercased: "a.b.DNG" gives "dng", and a name without a dot
         * returns the whole name lowercased.
         */
        fun extensionOf(fileName: String): String = fileName.substringAfterLast('.').lowercase(java.util.Locale.ROOT)

        /** Whether the file name carries an extension of [RAW_MIME_BY_EXTENSION]. */
        fun isRawName(fileName: String): Boolean = extensionOf(fileName) in RAW_MIME_BY_EXTENSION
    }
}
