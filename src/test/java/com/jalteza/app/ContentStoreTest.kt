/*
 * Checks ContentStore against zip packages built with the question, pkg and zip helpers. The first
 * test installs v1. It then feeds a set of broken v2 packages. For each one it expects an exact
 * IllegalArgumentException message and a deleted archive, and it expects the store to still hold
 * only v1. The second test installs v2 over v1 and checks the progress messages and the removal of
 * v1. It also checks that question and media reads leading outside v2's folder return null.
 */
package com.jalteza.app

import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContentStoreTest {
    private val store = ContentStore(RuntimeEnvironment.getApplication())
    /**
     * Files are written straight into this folder so that paths outside a version folder exist on
     * disk.
     */
    private val root = File(RuntimeEnvironment.getApplication().filesDir, "content")
    private val q1 = "q1" to question("q1")

    @Test
    fun refusedPackagesLeaveTheInstalledOneAsItWas() {
        store.install("v1", zip(pkg("v1", q1))) {}
        // Each pair is an expected message and a package that is valid except for one point. For
        // example, the v3 package is installed as v2, which gives the version mismatch.
        val refusals = listOf(
            "题库压缩包路径无效" to pkg("v2", q1) + ("../x" to "x"),
            "题库缺少 manifest.json" to pkg("v2", q1) - "manifest.json",
            "题库版本与 manifest 不一致" to pkg("v3", q1),
            "题库没有题目" to pkg("v2") { it.put("questions", JSONArray()) },
            "题目文件清单无效：questions/other.json" to pkg("v2", q1, edit = firstQuestion { it.put("file", "questions/other.json") }),
            "题目文件不存在：questions/q2.json" to pkg("v2", q1, edit = firstQuestion { it.put("question_id", "q2").put("file", "questions/q2.json") }),
            "题目文件校验失败：questions/q1.json" to pkg("v2", q1, edit = firstQuestion { it.put("sha256", "0".repeat(64)) }),
            "题目文件内容与 manifest 不一致：questions/q1.json" to pkg("v2", "q1" to question("other")),
            "题目文件缺少 payload：questions/q1.json" to pkg("v2", "q1" to question("q1", payload = false)),
        )
        for ((message, entries) in refusals) {
            val archive = zip(entries)
            val error = assertThrows(IllegalArgumentException::class.java) { store.install("v2", archive) {} }
            assertEquals(message, error.message)
            // The archive must be gone even when install throws.
            assertFalse(archive.exists())
            assertEquals("v1", store.currentVersion())
            // Listing the folder shows that no partial v2 folder is left behind.
            assertEquals(listOf("current-version.txt", "v1"), root.list()!!.sorted())
        }
        // The version string itself is refused when it holds a path step.
        val badName = assertThrows(IllegalArgumentException::class.java) { store.install("../v2", zip(pkg("../v2", q1))) {} }
        assertEquals("题库版本号无效", badName.message)
        assertEquals("v1", store.currentVersion())
    }

    @Test
    fun aNewVersionReplacesTheOldAndReadsStayInsideIt() {
        store.install("v1", zip(pkg("v1", q1))) {}
        val progress = mutableListOf<String>()
        store.install("v2", zip(pkg("v2", q1) + ("media/a.txt" to "图"))) { progress += it }
        assertEquals("正在校验题目文件… 1/1", progress.last())
        assertEquals("v2", store.currentVersion())
        assertFalse(File(root, "v1").exists())
        assertEquals("q1", store.question("v2", "q1")!!.getString("id"))
        assertEquals("图", store.media("v2", "media/a.txt"))

        // v2x starts with the same letters as v2, so a check that only compares string prefixes
        // would accept ../v2x/a.txt.
        File(root, "outside.json").writeText("{\"id\": \"outside\"}")
        File(root, "v2x").mkdirs()
        File(root, "v2x/a.txt").writeText("x")
        assertNull(store.question("v2", "../../outside"))
        assertNull(store.media("v2", "../outside.json"))
        assertNull(store.media("v2", "../v2x/a.txt"))
        assertNull(store.media("v2", "media"))

        // This folder's manifest names v9, so hasVersion must reject v3 even though the folder
        // exists.
        File(root, "v3").mkdirs()
        File(root, "v3/manifest.json").writeText("{\"content_version\": \"v9\"}")
        assertTrue(store.hasVersion("v2"))
        assertFalse(store.hasVersion("v3"))
        assertFalse(store.hasVersion("../content/v2"))
    }
}
