package com.zenvibex.audio.platform

import java.io.InputStream

/**
 * Wrap a process's InputStream so the Process is destroyed when
 * the stream is closed. JVM Process does NOT auto-terminate on stream close.
 */
internal class ProcessDestroyingInputStream(
    private val process: Process,
    private val stream: InputStream,
) : InputStream() {
    override fun read(): Int = stream.read()
    override fun read(b: ByteArray): Int = stream.read(b)
    override fun read(b: ByteArray, off: Int, len: Int): Int = stream.read(b, off, len)
    override fun available(): Int = stream.available()
    /**
     * The stream is closed before the process is destroyed. Each step swallows its own exception,
     * so the process is still destroyed when close fails.
     */
    override fun close() {
        try { stream.close() } catch (e: Exception) {}
        try { process.destroy() } catch (e: Exception) {}
    }
}
