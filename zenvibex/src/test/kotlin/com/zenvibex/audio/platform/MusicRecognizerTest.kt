/*
 * Tests MusicRecognizer against the catalogue host. With all three config entries set, the
 * catalogue's accepted key decides which service identifies the clip: the ACRCloud access key
 * gives an ACRCloud result, the AudD token an AudD result. With no config file it is not
 * configured, returns null, and its template sets nothing.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.platform.DownloadTestData.hosting
import com.zenvibex.audio.platform.DownloadTestData.melody
import com.zenvibex.audio.platform.DownloadTestData.melodyWav
import com.zenvibex.audio.platform.DownloadTestData.withHome
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class MusicRecognizerTest {
    /**
     * Seed 1 and 24 s match the song.wav written in recognize, so the host can find it.
     */
    private val song = melody(seed = 1, seconds = 24)

    /** Recognizes [song] with all keys set; the stand-in knows it and another tune, and accepts [key]. */
    private fun recognize(home: File, key: String): MusicRecognizer.MusicInfo? {
        melodyWav(File(home, "song.wav"), seed = 1, seconds = 24)
        melodyWav(File(home, "other.wav"), seed = 9, seconds = 24)
        val catalogue = File(home, "catalogue.json").apply {
            // Only [key] is accepted, so only the service sending it gets an answer.
            writeText("""{"keys": ["$key"], "recordings": [
                {"audio": "other.wav", "title": "Other", "artists": [{"name": "Cy"}], "releasegroups": [{"title": "Misc"}]},
                {"audio": "song.wav", "title": "Moonlight", "artists": [{"name": "Ann"}, {"name": "Bo"}], "releasegroups": [{"title": "Night Songs"}]}]}""")
        }
        MusicRecognizer.configFilePath().apply { parentFile.mkdirs() }
            .writeText("acrcloud.access_key=acr-key\nacrcloud.access_secret=acr-secret\naudd.api_token=audd-token\n")
        return home.hosting(catalogue) { MusicRecognizer().recognize(song, 44100, 24_000) }
    }

    @Test
    fun `with keys set a clip is identified through ACRCloud`() = withHome { home ->
        assertEquals(MusicRecognizer.MusicInfo("Moonlight", "Ann", "Night Songs", 24_000, "ACRCloud"), recognize(home, "acr-key"))
    }

    @Test
    fun `a key ACRCloud refuses falls back to AudD`() = withHome { home ->
        assertEquals(MusicRecognizer.MusicInfo("Moonlight", "Ann, Bo", "Night Songs", 0, "AudD"), recognize(home, "audd-token"))
    }

    @Test
    fun `with no keys it is not configured and gives null, and the template configures nothing`() = withHome {
        val recognizer = MusicRecognizer()
        assertFalse(recognizer.isConfigured())
        assertNull(recognizer.recognize(song, 44100, 24_000))
        // The template's entries are commented out with #, so the recognizer stays unconfigured.
        assertTrue("#acrcloud.access_key=" in MusicRecognizer.createConfigTemplate().readText())
        assertFalse(recognizer.isConfigured())
    }
}
