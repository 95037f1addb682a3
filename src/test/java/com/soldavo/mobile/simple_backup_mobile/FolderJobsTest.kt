package com.soldavo.mobile.simple_backup_mobile

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class FolderJobsTest : AppTest() {
    private fun pick(kind: String) = call("pickBackupFolder", "kind" to kind)

    @Test
    fun picksListsAndRemovesFolders() {
        val kinds = listOf("documents", "files", "music", "photos", "receive")
        for (kind in kinds) assertEquals(true, pick(kind).value)
        assertEquals(kinds, (call("listBackupFolders").value as List<*>).map { (it as Map<*, *>)["name"] })
        assertEquals(5, phone.app.contentResolver.persistedUriPermissions.size)
        call("removeBackupFolder", "kind" to "music")
        assertEquals(kinds - "music", (call("listBackupFolders").value as List<*>).map { (it as Map<*, *>)["kind"] })
        assertEquals(4, phone.app.contentResolver.persistedUriPermissions.size)
    }

    @Test
    fun answersCancelledAndUnknownPicks() {
        assertEquals("FOLDER_UNAVAILABLE", pick("videos").code)
        phone.pickFolders = false
        val cancelled = pick("photos")
        assertEquals(listOf(true, null), listOf(cancelled.done, cancelled.value))
    }

    @Test
    fun pagesAndReadsFolderFiles() {
        File(folder.newFolder("documents", "sub"), "y.txt").writeText("why")
        File(folder.root, "documents/z.pdf").writeText("zed")
        File(folder.newFolder("photos"), "x.jpg").writeText("ex")
        pick("documents")
        pick("photos")
        fun page(offset: Int) = (call("fetchFolderAssets", "offset" to offset, "limit" to 2).value as List<*>).map { it as Map<*, *> }
        assertEquals(listOf("documents/sub", "documents"), page(0).map { it["relativePath"] })
        val photo = page(2).single()
        assertEquals(listOf("x.jpg", "image/jpeg", "photo", 2L), listOf(photo["fileName"], photo["mimeType"], photo["mediaType"], photo["fileSize"]))
        fun read() = call("readAssetChunk", "assetId" to photo["assetId"], "localUri" to photo["localUri"], "offset" to 0, "length" to 2)
        assertArrayEquals("ex".toByteArray(), read().value as ByteArray)
        File(folder.root, "photos/x.jpg").writeText("changed")
        assertEquals("SOURCE_FILE_UNAVAILABLE", read().code)
    }

    @Test
    fun savesIncomingFilesOnce() {
        val sent = folder.newFile("sent.bin").apply { writeText("from the PC") }
        assertEquals("NATIVE_ERROR", call("saveIncomingFile", "id" to "t1", "path" to sent.path, "name" to "a.txt").code)
        pick("receive")
        val receipt = call("saveIncomingFile", "id" to "t1", "path" to sent.path, "name" to "a.txt", "relativePath" to "pc/docs").value
        sent.writeText("sent again")
        assertEquals(receipt, call("saveIncomingFile", "id" to "t1", "path" to sent.path, "name" to "a.txt", "relativePath" to "pc/docs").value)
        assertEquals(receipt, call("savedIncomingReceipt", "id" to "t1").value)
        assertEquals(listOf("a.txt"), File(folder.root, "receive/pc/docs").list()!!.toList())
        assertEquals("from the PC", File(folder.root, "receive/pc/docs/a.txt").readText())
        assertNull(call("savedIncomingReceipt", "id" to "t2").value)
    }

    @Test
    fun savesIncomingDirectories() {
        pick("receive")
        call("saveIncomingDirectory", "id" to "d1", "relativePath" to "pc/photos/2024")
        assertEquals(listOf(true, false), listOf(call("incomingPathExists", "relativePath" to "pc/photos/2024").value,
            call("incomingPathExists", "relativePath" to "pc/music").value))
    }
}
