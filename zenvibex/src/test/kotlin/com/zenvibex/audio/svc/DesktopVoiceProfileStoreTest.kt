/*
 * Tests the voice profile store on a fresh temporary root. Each profile lives in its own folder as
 * profile.json, and list reads them back in creation order. Update and delete throw
 * IllegalStateException for an unknown id, and a folder whose JSON cannot be parsed is skipped.
 */
package com.zenvibex.audio.svc

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class DesktopVoiceProfileStoreTest {

    /**
     * A new temporary directory per test instance keeps the tests from seeing each other's
     * profiles.
     */
    private val root = Files.createTempDirectory("profiles").toFile()
    private val store = DesktopVoiceProfileStore(root)

    @Test
    fun `profiles round-trip through profile json`() = runBlocking {
        val alto = store.create("Alto", epochs = 40, sampleSeconds = 90)
        // The pause gives bass a later creation time, so the listOf(alto, bass) order below is
        // stable.
        Thread.sleep(2)
        val bass = store.create("Bass")
        assertTrue(File(root, "${alto.id}/profile.json").readText().contains("\"Alto\""))
        assertEquals(listOf(alto, bass), store.list())
        assertEquals(File(root, bass.id).absolutePath, store.modelDir(bass.id))
        // A newly created profile has no model files yet.
        assertFalse(store.hasModel(bass.id))

        store.update(alto.copy(name = "Alto 2", isDefault = true))
        // Making bass the default clears alto's flag, which is why the next line expects alto
        // without isDefault.
        store.update(bass.copy(isDefault = true))  // one default at a time
        // A second store on the same root proves the changes reached disk and were not only held
        // in memory.
        assertEquals(listOf(alto.copy(name = "Alto 2"), bass.copy(isDefault = true)), DesktopVoiceProfileStore(root).list())
        assertEquals(bass.id, store.defaultProfile()?.id)

        store.delete(alto.id)
        assertNull(store.get(alto.id))
        assertEquals(listOf(bass.id), store.list().map { it.id })
    }

    @Test
    fun `unknown profiles cannot be updated or deleted and unreadable ones are skipped`(): Unit = runBlocking {
        File(root, "broken").mkdirs()
        // Truncated JSON; list leaves this folder out instead of throwing.
        File(root, "broken/profile.json").writeText("{")
        assertEquals(emptyList(), store.list())
        val ghost = VoiceProfile("ghost", "Ghost", 0L)
        assertFailsWith<IllegalStateException> { store.update(ghost) }
        assertFailsWith<IllegalStateException> { store.delete(ghost.id) }
        // A failed update must not create a folder for the unknown id.
        assertFalse(File(root, "ghost").exists())
    }
}
