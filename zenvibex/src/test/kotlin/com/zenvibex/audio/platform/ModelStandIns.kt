package com.zenvibex.audio.platform

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress

/** A stand-in model of stubs/models (made by make_models.py). */
internal fun standInModel(name: String): File = File("../stubs/models", name)

/** Copies [src] to [dst] grown to [size] bytes by an unknown protobuf field 999 of zeros, which ONNX Runtime skips. */
internal fun padOnnxCopy(src: File, dst: File, size: Long): File {
    val body = src.readBytes()
    val len = size - body.size - 6 // tag (2 bytes) + length as a 4-byte varint
    dst.parentFile.mkdirs()
    RandomAccessFile(dst, "rw").use { f ->
        f.setLength(0)
        f.write(body)
        f.write(byteArrayOf(0xBA.toByte(), 0x3E) + ByteArray(4) { i -> ((len shr (7 * i)) and 0x7F or (if (i < 3) 0x80 else 0)).toByte() })
        f.setLength(size)
    }
    return dst
}

/** Serves [body] for every path on 127.0.0.1 (ephemeral port); returns the server, its base URL is [baseUrl]. */
internal fun serveOnLoopback(body: ByteArray): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

internal val HttpServer.baseUrl: String get() = "http://127.0.0.1:${address.port}"
