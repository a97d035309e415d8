/*
 * Checks the precedence in KaraokeScoringConfig.loadConfig: environment variables over the
 * properties file at configFilePath, which is over the defaults. Environment variables cannot be
 * set inside this JVM, so a child JVM runs this file's main with them set and prints the loaded
 * Config.
 */
package com.zenvibex.audio.platform

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals

class KaraokeScoringConfigTest {

    @Test
    fun `the environment beats the properties file, which beats the default`() {
        val file = KaraokeScoringConfig.configFilePath()
        file.delete()
        try {
            assertEquals(KaraokeScoringConfig.Config(KaraokeScoringConfig.DEFAULT_PARALLELISM, 2048, 1024), KaraokeScoringConfig.loadConfig())
            // the template holds the defaults (parallelism 0 = all cores) and is never overwritten
            assertEquals(file, KaraokeScoringConfig.createConfigTemplate())
            assertEquals(KaraokeScoringConfig.Config(KaraokeScoringConfig.DEFAULT_PARALLELISM, 2048, 1024), KaraokeScoringConfig.loadConfig())
            // hop_size -1 is not taken and the default 1024 stays; frame size 4096 and parallelism
            // 3 replace the defaults.
            file.writeText("scoring.frame_size=4096\nscoring.hop_size=-1\nscoring.parallelism=3\n")
            // A second template call leaves the written file untouched, as the next assertion
            // shows.
            KaraokeScoringConfig.createConfigTemplate()
            assertEquals(KaraokeScoringConfig.Config(3, 4096, 1024), KaraokeScoringConfig.loadConfig())

            // a JVM started with the environment variables set
            val java = File(System.getProperty("java.home"), "bin/java").path
            // The child gets the same classpath and user.home, so it reads the same properties
            // file.
            val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Duser.home=${System.getProperty("user.home")}", "com.zenvibex.audio.platform.KaraokeScoringConfigTestKt")
                .apply { environment()[KaraokeScoringConfig.ENV_FRAME_SIZE] = "512"; environment()[KaraokeScoringConfig.ENV_PARALLELISM] = "x" }
                .redirectErrorStream(true).start()
            // Frame size 512 from the environment beats the file's 4096; parallelism "x" is not a
            // number, so the file's 3 is kept.
            assertEquals("KaraokeScoringConfig(parallelism=3, frameSize=512, hopSize=1024)", process.inputStream.bufferedReader().readText().trim())
        } finally {
            file.delete()
        }
    }
}

/**
 * Entry point of the child JVM: prints the Config's toString for the parent to compare.
 */
fun main() = println(KaraokeScoringConfig.loadConfig())
