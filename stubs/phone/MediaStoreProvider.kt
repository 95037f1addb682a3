/*
 * Stand-in for the phone's media store (a device): the content provider of authority "media" over
 * the files of a folder on this machine, in one SQLite table. A file is added by inserting its path
 * (MediaStore's _data column); the other columns come from the file: photos and videos by their
 * extension, RAW photos and other files with no media type, as real phones list them. Adding a
 * photo or video notifies its images or video URI.
 */
package phone

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

class MediaStoreProvider : ContentProvider() {
    lateinit var storage: File
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        // One phone at a time: the media store of an earlier one closes.
        current?.close()
        current = db
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, _size INTEGER, " +
            "mime_type TEXT, media_type INTEGER, date_added INTEGER, date_modified INTEGER, datetaken INTEGER, width INTEGER, " +
            "height INTEGER, duration INTEGER, relative_path TEXT)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val args = queryArgs ?: Bundle.EMPTY
        val limit = if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT))
            "${args.getInt(ContentResolver.QUERY_ARG_OFFSET)},${args.getInt(ContentResolver.QUERY_ARG_LIMIT)}" else null
        return db.query("files", projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
            args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null,
            args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val file = File(values!!.getAsString(FileColumns.DATA))
        val mime = URLConnection.guessContentTypeFromName(file.name)
        val type = when (mime?.substringBefore('/')) {
            "image" -> FileColumns.MEDIA_TYPE_IMAGE
            "video" -> FileColumns.MEDIA_TYPE_VIDEO
            else -> FileColumns.MEDIA_TYPE_NONE
        }
        val id = db.insert("files", null, ContentValues().apply {
            put(FileColumns.DATA, file.path)
            put(FileColumns.DISPLAY_NAME, file.name)
            put(FileColumns.SIZE, file.length())
            put(FileColumns.MIME_TYPE, mime)
            put(FileColumns.MEDIA_TYPE, type)
            put(FileColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000)
            put(FileColumns.RELATIVE_PATH, file.parentFile!!.relativeTo(storage).path + "/")
        })
        when (type) {
            FileColumns.MEDIA_TYPE_IMAGE -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            FileColumns.MEDIA_TYPE_VIDEO -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            else -> null
        }?.let { context!!.contentResolver.notifyChange(ContentUris.withAppendedId(it, id), null) }
        return ContentUris.withAppendedId(uri, id)
    }

    override fun getType(uri: Uri): String? = column(uri, FileColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(column(uri, FileColumns.DATA) ?: throw FileNotFoundException(uri.toString())),
            ParcelFileDescriptor.MODE_READ_ONLY)

    private fun column(uri: Uri, name: String): String? =
        db.query("files", arrayOf(name), "_id = ?", arrayOf(ContentUris.parseId(uri).toString()), null, null, null)
            .use { if (it.moveToFirst()) it.getString(0) else null }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        throw UnsupportedOperationException("the media store stand-in only adds files")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        throw UnsupportedOperationException("the media store stand-in only adds files")

    companion object {
        var current: SQLiteDatabase? = null
    }
}
