/*
 * Sets up native loading for sherpa-onnx once: it runs the ONNX Runtime preload hook, copies the
 * bundled JNI library from the classpath into a per-user directory named after its content hash,
 * and points the sherpa_onnx.native.path property there. A volatile flag checked before and inside
 * a synchronized block makes later calls return at once. Any failure becomes SherpaInitException
 * and leaves the flag unset, so the next call tries again.
 */
package com.zenvibex.audio.platform

import ai.onnxruntime.OrtEnvironment
import java.io.File
import java.security.MessageDigest

/**
 * 首次调用 sherpa-onnx 相关逻辑前执行：
 * 1. 触发 ORT 预加载；
 * 2. 把 jar 内 `sherpa-onnx-jni.dll` 字节提取到用户主目录并设置 `sherpa_onnx.native.path`。
 *
 * 幂等——多次调用只会执行一次。
 */
object SherpaOnnxLoader {
    private const val NATIVE_RESOURCE_DIR = "sherpa-onnx/native/win-x64"
    private const val NATIVE_PATH_PROP = "sherpa_onnx.native.path"
    private const val JNI_LIBRARY_NAME = "sherpa-onnx-jni.dll"

    /** 测试注入：替换底层 ORT 预加载动作（默认 `OrtEnvironment.getEnvironment()`）。 */
    @Volatile
    internal var ortPreloadHook: () -> Unit = { OrtEnvironment.getEnvironment() }

    @Volatile
    private var configured = false

    /**
     * Restores the default hook as well as the flag, so one test's injected preload does not leak
     * into the next.
     */
    internal fun resetForTest() {
        synchronized(this) {
            configured = false
            ortPreloadHook = { OrtEnvironment.getEnvironment() }
        }
    }

    fun ensureSingleOnnxRuntime() {
        if (configured) return
        synchronized(this) {
            if (configured) return
            try {
                // 1) 预加载 ORT
                ortPreloadHook()

                // 2) 把 jar 内的 sherpa-onnx-jni.dll 提取到按内容哈希命名的目录，作为 native 查找根目录
                val cl = SherpaOnnxLoader::class.java.classLoader
                val stream = cl.getResourceAsStream("$NATIVE_RESOURCE_DIR/$JNI_LIBRARY_NAME")
                    ?: throw SherpaInitException("sherpa-onnx-jni 资源缺失: $NATIVE_RESOURCE_DIR/$JNI_LIBRARY_NAME")
                val bytes = stream.use { it.readBytes() }
                // Keeps the first 16 hex characters (8 bytes) of the digest, so different library
                // bytes land in a different directory.
                val hash = MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it) }
                    .take(16)
                val dir = File(File(System.getProperty("user.home"), ".zenvibex/native/sherpa-onnx"), hash)
                val dll = File(dir, JNI_LIBRARY_NAME)
                // Rewrites only when the file is missing or its size differs; a file of the same
                // size is reused without comparing its contents.
                if (!dll.isFile || dll.length() != bytes.size.toLong()) {
                    dir.mkdirs()
                    dll.writeBytes(bytes)
                }
                System.setProperty(NATIVE_PATH_PROP, dir.absolutePath)

                configured = true
            } catch (e: SherpaInitException) {
                throw e
            } catch (t: Throwable) {
                throw SherpaInitException("单 ORT 预载/JNI 提取失败: ${t.message}", t)
            }
        }
    }
}
