package com.jalteza.app

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import kotlin.concurrent.thread

/**
 * The launcher screen: a status line for the installed question package, the scratch pad and its
 * buttons. Started with a package zip as data and its version as the "content_version" extra, it
 * installs that package.
 */
class MainActivity : Activity() {
    private lateinit var store: ContentStore
    private lateinit var status: TextView

    /** The thread that installs the package given by intent, if any. */
    var installer: Thread? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = ContentStore(this)
        status = TextView(this)
        val pad = ScratchPadView(this)
        val buttons = LinearLayout(this).apply {
            addView(Button(context).apply { text = "撤销"; setOnClickListener { pad.undo() } })
            addView(Button(context).apply { text = "清空"; setOnClickListener { pad.clearPad() } })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            addView(buttons)
            addView(pad, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        showInstalled()
        val version = intent.getStringExtra("content_version")
        intent.data?.let { uri -> if (version != null) install(uri, version) }
    }

    private fun showInstalled() {
        val version = store.currentVersion()
        status.text = if (version == null) {
            "尚未安装题库"
        } else {
            "题库 $version：${store.readManifest(version)?.optJSONArray("questions")?.length() ?: 0} 题"
        }
    }

    private fun install(uri: Uri, version: String) {
        installer = thread {
            val failure = runCatching {
                // install deletes the archive it is given, so it gets a copy in the cache folder.
                val archive = File.createTempFile("package-", ".zip", cacheDir)
                contentResolver.openInputStream(uri)!!.use { input ->
                    archive.outputStream().use { input.copyTo(it) }
                }
                store.install(version, archive) { message -> runOnUiThread { status.text = message } }
            }.exceptionOrNull()
            runOnUiThread {
                if (failure == null) showInstalled() else status.text = failure.message ?: failure.toString()
            }
        }
    }
}
