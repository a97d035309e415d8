/*
 * Checks the desktop app version string, and that playSong and editMedley put the id into their
 * route patterns' placeholders.
 */
package com.zenvibex.shared.navigation

import com.zenvibex.shared.createAppVersion
import kotlin.test.Test
import kotlin.test.assertEquals

class RoutesTest {

    @Test
    fun `app version and route helpers fill their patterns`() {
        assertEquals("ZenviBex-Desktop", createAppVersion())
        // The expected value is built from the pattern itself, so the test still holds if the
        // pattern changes.
        assertEquals(Routes.STAGE_PLAY.replace("{${Routes.ARG_SONG_ID}}", "42"), Routes.playSong("42"))
        assertEquals(Routes.MEDLEY_EDITOR.replace("{${Routes.ARG_SEQUENCE_ID}}", "42"), Routes.editMedley("42"))
    }
}
