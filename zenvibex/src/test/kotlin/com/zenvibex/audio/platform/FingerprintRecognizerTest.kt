/*
 * Tests FingerprintRecognizer against the catalogue host: a segment of a generated song is
 * fingerprinted, matched against recordings of the same audio, and the match with most release
 * groups is returned. It also checks that a long metadata tag does not break recognition and that
 * a key absent from the catalogue's key list gives null.
 */
package com.zenvibex.audio.platform

import com.zenvibex.audio.platform.DownloadTestData.hosting
import com.zenvibex.audio.platform.DownloadTestData.melodyWav
import com.zenvibex.audio.platform.DownloadTestData.withHome
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class FingerprintRecognizerTest {
    @Test
    fun `a segment is fingerprinted and looked up and the recording with most release groups wins`() = withHome { home ->
        val song = File(home, "song.wav").path
        melodyWav(File(song), seed = 2, seconds = 30)
        melodyWav(File(home, "other.wav"), seed = 3, seconds = 30)
        // Two recordings share the song's fingerprint; the other tune has more release groups but does not match.
        val catalogue = File(home, "catalogue.json").apply {
            // Only fp-key is accepted; Duet's artist list holds an empty name between Ann and Bo.
            writeText("""{"keys": ["fp-key"], "recordings": [
                {"audio": "song.wav", "title": "Live", "artists": [{"name": "Ann"}], "releasegroups": [{"title": "Live"}]},
                {"audio": "song.wav", "title": "Duet", "artists": [{"name": "Ann"}, {"name": ""}, {"name": "Bo"}],
                 "releasegroups": [{"title": "Duets"}, {"title": "Best Of"}]},
                {"audio": "other.wav", "title": "Other", "artists": [], "releasegroups": [{"title": "A"}, {"title": "B"}, {"title": "C"}]}]}""")
        }
        MusicRecognizer.configFilePath().apply { parentFile.mkdirs() }.writeText("audd.api_token=t\n")
        // saveApiKey trims the surrounding spaces, and the next line shows it keeps the other
        // entries of the shared config file.
        assertTrue(FingerprintRecognizer.saveApiKey("  fp-key "))
        assertTrue("audd.api_token=t" in MusicRecognizer.configFilePath().readText())
        val recognizer = FingerprintRecognizer()
        assertTrue(recognizer.isReady())
        home.hosting(catalogue) {
            // Both song.wav recordings match; Duet beats Live by two release groups to one, its
            // artists are joined with " & " without the empty name, and the album is its first
            // release group.
            assertEquals(FingerprintRecognizer.TrackInfo("Duet", "Ann & Bo", "Duets"), recognizer.recognizeSegment(song, 6_000, 20_000))
            // The same song with long notes in its comment tag, which ffmpeg prints on its console for input and output.
            val notes = File(home, "notes.txt").apply { writeText(";FFMETADATA1\ncomment=" + List(800) { "note $it ".padEnd(60, '.') }.joinToString("\\\n") + "\n") }
            val tagged = File(home, "tagged.wav").path
            // -c copy keeps the audio unchanged and only adds the tag, so the match must stay the
            // same.
            assertEquals(0, ProcessBuilder("ffmpeg", "-v", "error", "-i", song, "-i", notes.path, "-map_metadata", "1", "-c", "copy", tagged).start().waitFor())
            assertEquals("Duet", recognizer.recognizeSegment(tagged, 6_000, 20_000)?.title)
            // The saved key is not in the catalogue's list, so the lookup gives null.
            FingerprintRecognizer.saveApiKey("revoked")
            assertNull(recognizer.recognizeSegment(song, 6_000, 20_000))
        }
    }
}
