/*
 * Chooses the sentence scorer from options.engine: SINGING uses the karaoke scoring service, while
 * FLUENCY gets a scorer that does not take it.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.platform.KaraokeScoringService

object DesktopPracticeScorerFactory {

    fun create(
        scoringService: KaraokeScoringService,
        options: PracticeEngineOptions = PracticeEngineOptions(),
    ): PracticeSentenceScorer = when (options.engine) {
        PracticeEngineKind.SINGING -> DesktopPracticeSentenceScorer(scoringService)
        PracticeEngineKind.FLUENCY -> FluencyPracticeSentenceScorer()
    }
}
