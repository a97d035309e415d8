package com.zenvibex.audio.platform

import kotlinx.coroutines.flow.StateFlow

/**
 * Separador de pistas de audio: divide un archivo de audio en pista de voz y
 * pista instrumental. Implementación propia por plataforma.
 */
interface VocalSeparator {
    /**
     * Prepara el separador usando los modelos de [modelDir].
     */
    suspend fun prepare(modelDir: String)

    /** Progreso de la separación en curso. */
    val progress: StateFlow<SeparationProgress>

    /**
     * Separa [inputPath] en sus pistas de voz e instrumental y devuelve el
     * resultado como [SeparationFileResult].
     */
    suspend fun separate(inputPath: String): SeparationFileResult

    /** `true` cuando el separador está listo para usarse. */
    val isReady: Boolean

    /** Libera los recursos del separador. */
    fun release()

    /**
     * Callers depend only on this interface. Which instance comes back, and whether it is shared,
     * is decided by createVocalSeparator().
     */
    companion object {
        /** Factory por plataforma. */
        fun create(): VocalSeparator = createVocalSeparator()
    }
}
