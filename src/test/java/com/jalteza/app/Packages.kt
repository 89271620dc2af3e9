package com.jalteza.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A question file's text; without payload when [payload] is false. */
fun question(id: String, payload: Boolean = true): String =
    JSONObject().put("id", id).put("version", 1)
        .apply { if (payload) put("payload", JSONObject().put("stem", "1 + 1 = ?")) }
        .toString()

/** A package's entries: the question files and a manifest listing them, which [edit] may change. */
fun pkg(version: String, vararg questions: Pair<String, String>, edit: (JSONObject) -> Unit = {}): Map<String, String> {
    val index = JSONArray()
    for ((id, text) in questions) {
        val hash = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
        index.put(JSONObject().put("question_id", id).put("file", "questions/$id.json").put("sha256", hash).put("version", 1))
    }
    val manifest = JSONObject().put("content_version", version).put("questions", index).also(edit)
    return questions.associate { (id, text) -> "questions/$id.json" to text } + ("manifest.json" to manifest.toString())
}

/** A manifest edit that changes the first question's entry. */
fun firstQuestion(edit: (JSONObject) -> Unit): (JSONObject) -> Unit =
    { edit(it.getJSONArray("questions").getJSONObject(0)) }

fun zip(entries: Map<String, String>): File {
    val file = File.createTempFile("package-", ".zip")
    ZipOutputStream(file.outputStream()).use { out ->
        entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()); out.closeEntry() }
    }
    return file
}

/** Starts MainActivity as Android would, with a package zip when one is given, and waits for its install. */
fun launch(archive: File?, version: String?): MainActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    if (archive != null) intent.setData(Uri.fromFile(archive)).putExtra("content_version", version)
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    activity.installer?.join()
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}

/** The screen's layout: status line, button row, scratch pad. */
fun screen(activity: MainActivity): LinearLayout =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout

fun status(activity: MainActivity): String = (screen(activity).getChildAt(0) as TextView).text.toString()
