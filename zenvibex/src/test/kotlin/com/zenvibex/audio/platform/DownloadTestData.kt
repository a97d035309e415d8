package com.zenvibex.audio.platform

import com.zenvibex.stubs.WebHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream

/** Inputs for the download and identification tests, served by the web host stand-in (stubs). */
internal object DownloadTestData {
    /** Runs [block] with user.home on a fresh folder (the code keeps its files under ~/.zenvibex). */
    fun withHome(block: (File) -> Unit) {
        val saved = System.getProperty("user.home")
        val home = Files.createTempDirectory(Path.of("target"), "home").toFile().absoluteFile
        System.setProperty("user.home", home.path)
        try {
            block(home)
        } finally {
            System.setProperty("user.home", saved)
            home.deleteRecursively()
        }
    }

    /** Puts [bytes] where [hosting] serves [url]: home/www/<host>/<path>. */
    fun File.serve(url: String, bytes: ByteArray) =
        File(this, "www/" + url.substringAfter("://")).run { parentFile.mkdirs(); writeBytes(bytes) }

    fun <T> File.hosting(catalogue: File? = null, block: (WebHost) -> T): T = WebHost(File(this, "www"), catalogue).use(block)

    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun zipOf(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
            }
        }
    }.toByteArray()

    /** A sherpa-onnx model folder as .tar.bz2: a sparse model.int8.onnx of the checked size and tokens.txt. */
    fun sherpaModelTarBz2(work: File, name: String): ByteArray {
        val dir = File(work, name).apply { mkdirs() }
        RandomAccessFile(File(dir, "model.int8.onnx"), "rw").use { it.setLength(200L shl 20) }
        File(dir, "tokens.txt").writeText("<blk> 0\n")
        val tar = File(work, "$name.tar")
        check(ProcessBuilder("tar", "-cSf", tar.path, "-C", work.path, name).start().waitFor() == 0)
        return ByteArrayOutputStream().also { out -> BZip2CompressorOutputStream(out).use { tar.inputStream().copyTo(it) } }.toByteArray()
    }

    /** A tune of 0.3 s notes with one overtone, different for each [seed]. */
    fun melody(seed: Int, seconds: Int, rate: Int = 44100): FloatArray {
        val random = Random(seed)
        var freq = 0.0
        return FloatArray(seconds * rate) { i ->
            if (i % (rate * 3 / 10) == 0) freq = 220.0 * 2.0.pow(random.nextInt(25) / 12.0)
            val phase = 2 * PI * freq * i / rate
            (0.3 * (sin(phase) + 0.5 * sin(2 * phase))).toFloat()
        }
    }

    fun melodyWav(file: File, seed: Int, seconds: Int) = WavWriter.write(file.path, melody(seed, seconds), 44100, 1)
}
