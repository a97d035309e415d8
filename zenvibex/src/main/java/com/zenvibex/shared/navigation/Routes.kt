/*
 * Holds the route string for each screen, and helpers that build the concrete routes. Patterns
 * with braces name their argument through the ARG_ keys, so playSong("42") gives "stage/42".
 */
package com.zenvibex.shared.navigation

/**
 * Navigation route strings for ZenviBex, plus helpers that build the
 * parameterised routes.
 */
object Routes {

    // ── Tab sub-screens ─────────────────────────────────
    const val CUTTER = "cutter"
    const val TOOLBOX = "toolbox"
    const val SHARE = "share"
    const val SCENE = "scene"
    const val STAGE_TAB = "stage_tab"

    // ── Song playback ────────────────────────────────────
    const val STAGE_PLAY = "stage/{songId}"

    // ── Medley ───────────────────────────────────────────
    const val MEDLEY = "medley"
    const val MEDLEY_EDITOR = "medley/editor?sequenceId={sequenceId}"
    /**
     * Same path as MEDLEY_EDITOR but without the sequenceId query.
     */
    const val MEDLEY_EDITOR_NEW = "medley/editor"
    const val MEDLEY_PREFERENCES = "medley/preferences"

    // ── Settings ─────────────────────────────────────────
    const val SETTINGS = "settings"

    // ── Voice Collection ─────────────────────────────────
    const val VOICE_COLLECT = "voice_collect"

    // ── Argument keys ────────────────────────────────────
    const val ARG_SONG_ID = "songId"
    const val ARG_SEQUENCE_ID = "sequenceId"

    // ── Helpers ───────────────────────────────────────────

    fun playSong(songId: String): String = "stage/$songId"

    /**
     * Fills the query of MEDLEY_EDITOR with the id as given, so editMedley("7") gives
     * "medley/editor?sequenceId=7".
     */
    fun editMedley(sequenceId: String): String =
        "medley/editor?sequenceId=$sequenceId"
}
