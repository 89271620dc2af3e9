/*
 * Stores versioned question-bank packages under the app's files directory in a "content" folder,
 * one subdirectory per version, and records the active version in a pointer file. install unpacks
 * a zip archive into a timestamped staging directory, checks the manifest and every listed
 * question file, renames staging into place, writes the pointer and then deletes the other version
 * directories. The readers take a version name and resolve paths inside that version's directory,
 * returning null when a read or parse throws.
 */
package com.jalteza.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import org.json.JSONObject

class ContentStore(context: Context) {
    companion object {
        /**
         * Cap on the total bytes decompressed across all entries of one archive, 512 MiB;
         * unzipSafely counts the bytes it actually reads rather than sizes declared in entry
         * headers.
         */
        private const val MAX_UNCOMPRESSED_BYTES = 512L * 1024 * 1024
    }

    private val root = File(context.filesDir, "content")
    private val currentPointer = File(root, "current-version.txt")

    /**
     * Returns null when the pointer file is absent or holds only whitespace; surrounding
     * whitespace is trimmed.
     */
    fun currentVersion(): String? {
        return currentPointer.takeIf { it.isFile }
            ?.readText()
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * A version counts as present only if its manifest parses and its content_version equals the
     * name; an invalid name makes versionDirectory throw, which runCatching turns into false.
     */
    fun hasVersion(version: String): Boolean {
        return runCatching {
            val directory = versionDirectory(version)
            JSONObject(File(directory, "manifest.json").readText())
                .optString("content_version") == version
        }.getOrDefault(false)
    }

    fun readManifest(version: String): JSONObject? {
        return runCatching {
            JSONObject(File(root, version).resolve("manifest.json").readText())
        }.getOrNull()
    }

    fun question(version: String, id: String): JSONObject? {
        return runCatching {
            val file = File(root, version).resolve("questions/$id.json")
            // Canonical paths resolve segments such as ".." inside id, so an id that climbs out of
            // the version directory yields null instead of a read.
            if (!file.canonicalPath.startsWith(File(root, version).canonicalPath + File.separator)) {
                return null
            }
            JSONObject(file.readText())
        }.getOrNull()
    }

    fun media(version: String, path: String): String? {
        return runCatching {
            val base = File(root, version).canonicalFile
            val file = File(base, path).canonicalFile
            // Appending the separator stops a sibling such as "v1x" from passing as inside "v1".
            if (!file.path.startsWith(base.path + File.separator) || !file.isFile) return null
            file.readText()
        }.getOrNull()
    }

    fun install(version: String, archive: File, onProgress: (String) -> Unit) {
        if (!Regex("^[A-Za-z0-9._-]{1,80}$").matches(version)) {
            throw IllegalArgumentException("题库版本号无效")
        }
        root.mkdirs()
        // The millisecond suffix keeps repeated installs of one version apart, and the ".staging-"
        // prefix is what pruneOldVersions skips.
        val staging = File(root, ".staging-$version-${System.currentTimeMillis()}")
        staging.mkdirs()
        try {
            unzipSafely(archive, staging, onProgress)
            validatePackage(staging, version, onProgress)
            val destination = File(root, version)
            // Clearing any existing directory for this version leaves an empty destination for the
            // rename.
            if (destination.exists()) destination.deleteRecursively()
            if (!staging.renameTo(destination)) {
                throw IllegalStateException("题库安装失败")
            }
            // The pointer is written only after the rename succeeds, so a failed unpack,
            // validation or rename leaves the previous pointer unchanged.
            FileOutputStream(currentPointer).use { it.write(version.toByteArray()) }
            pruneOldVersions(version)
        } finally {
            // Runs on success and failure alike; after a successful rename staging no longer
            // exists, and the archive is deleted either way.
            if (staging.exists()) staging.deleteRecursively()
            archive.delete()
        }
    }

    private fun versionDirectory(version: String): File {
        require(Regex("^[A-Za-z0-9._-]{1,80}$").matches(version)) { "题库版本号无效" }
        return File(root, version)
    }

    private fun validatePackage(staging: File, version: String, onProgress: (String) -> Unit) {
        val manifestFile = File(staging, "manifest.json")
        require(manifestFile.isFile) { "题库缺少 manifest.json" }
        val manifest = JSONObject(manifestFile.readText())
        require(manifest.optString("content_version") == version) { "题库版本与 manifest 不一致" }
        val index = manifest.optJSONArray("questions") ?: throw IllegalArgumentException("题库缺少题目清单")
        require(index.length() > 0) { "题库没有题目" }
        for (i in 0 until index.length()) {
            val item = index.optJSONObject(i) ?: throw IllegalArgumentException("题目清单格式无效")
            val id = item.optString("question_id")
            val relative = item.optString("file")
            // Each id must map to exactly "questions/<id>.json", the same path question() later
            // builds from that id.
            require(id.isNotBlank() && relative == "questions/$id.json") { "题目文件清单无效：$relative" }
            val file = File(staging, relative).canonicalFile
            require(file.path.startsWith(staging.canonicalPath + File.separator) && file.isFile) { "题目文件不存在：$relative" }
            val expectedHash = item.optString("sha256")
            // The comparison ignores case, so an uppercase hex digest in the manifest still
            // matches the lowercase string from sha256.
            require(expectedHash.isNotBlank() && sha256(file).equals(expectedHash, ignoreCase = true)) {
                "题目文件校验失败：$relative"
            }
            val question = JSONObject(file.readText())
            // optInt yields 0 for a missing version, so an entry and a file that both omit it
            // still match.
            require(question.optString("id") == id && question.optInt("version") == item.optInt("version")) {
                "题目文件内容与 manifest 不一致：$relative"
            }
            require(question.optJSONObject("payload") != null) { "题目文件缺少 payload：$relative" }
            // Reports every 250 entries and after the last one; with 600 entries it reports at
            // 250, 500 and 600.
            if ((i + 1) % 250 == 0 || i + 1 == index.length()) {
                onProgress("正在校验题目文件… ${i + 1}/${index.length()}")
            }
        }
    }

    private fun pruneOldVersions(keepVersion: String) {
        root.listFiles()
            ?.filter { it.isDirectory && it.name != keepVersion && !it.name.startsWith(".staging-") }
            ?.forEach { it.deleteRecursively() }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun unzipSafely(
        archive: File,
        destination: File,
        onProgress: (String) -> Unit
    ) {
        ZipInputStream(archive.inputStream()).use { input ->
            var entryCount = 0
            var totalBytes = 0L
            while (true) {
                val entry: ZipEntry = input.nextEntry ?: break
                val name = entry.name.replace('\\', '/')
                // Backslashes are normalised first so these textual checks also catch
                // Windows-style names; the canonical prefix check below covers cases they miss.
                require(!name.startsWith("/") && !name.contains("../") && name != ".." && !name.contains(":/")) {
                    "题库压缩包路径无效"
                }
                val target = File(destination, name).canonicalFile
                require(target.path.startsWith(destination.canonicalPath + File.separator)) {
                    "题库压缩包路径无效"
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(8 * 1024)
                        while (true) {
                            val count = input.read(buffer)
                            if (count < 0) break
                            totalBytes += count
                            // The total is checked before the chunk is written, so the failing
                            // chunk never reaches disk, and the exception leaves install's finally
                            // to remove staging.
                            require(totalBytes <= MAX_UNCOMPRESSED_BYTES) { "题库压缩包过大" }
                            output.write(buffer, 0, count)
                        }
                    }
                }
                entryCount += 1
                onProgress("已处理 $entryCount 个题库文件")
                input.closeEntry()
            }
        }
    }
}
