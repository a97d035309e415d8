/*
 * Runs sentence practice on top of a PlayerEngine and publishes all UI-visible state as
 * StateFlows. Sentences are stored in song time. Positions reported by the engine and the loop
 * bounds are in playback time, i.e. song ms divided by tempoRatio, while engine.seekTo is given
 * song time. The host must feed onPosition and onEngineState for the stages to advance. Scoring,
 * WAV saving and attempt recording run in a coroutine on ioDispatcher, and the flows are updated
 * after it returns. startSession always clears any previous session through exitPractice before
 * loading the new one.
 */
package com.zenvibex.audio.practice

import com.zenvibex.audio.platform.PlaybackState
import com.zenvibex.audio.platform.PlayerEngine
import com.zenvibex.core.platform.PlatformLog
import com.zenvibex.core.platform.epochMillis
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

private const val GUIDE_VOCAL_LEVEL = 0.15f
/**
 * Tag for the sentence-count log written by logSentences.
 */
private const val LOG_TAG_PRACTICE_SPLIT = "PracticeSplit"

/**
 * 分句练习状态机。
 *
 * 阶段（[PracticeStage]）：SELECTED --播放--> DEMO --演示末尾--> SING --演唱末尾--> SCORE；
 *   SING 阶段以及 SCORE 阶段尚无结果时不可交互（[interactionUnlocked] 门控）。
 *
 * 演示听唱 DEMO：循环区间取自选中句；循环到达末尾(REACHED_END) → [startSinging]（已跳过则重新演示）。
 * 分句演唱 SING：停循环 → 跳转句首 → 开录 → 播放至句尾 → [finishRecordingAndScore]。
 * 分句评分 SCORE：[PracticeScoringPipeline] 评分 → [PracticeScoreRepository.recordAttempt] 记录 → 刷新 [bestAttempt]。
 *
 * @param engine 播放引擎
 * @param recorder 麦克风录音
 * @param scope 评分协程所在的作用域
 * @param recordingWriter 把录音保存为 WAV 的写入器
 */
class PracticeSessionController(
    private val engine: PlayerEngine,
    private val recorder: PracticeMicRecorder,
    private val pipeline: PracticeScoringPipeline,
    private val scoreStore: PracticeScoreRepository,
    private val scope: CoroutineScope,
    private val recordingWriter: PracticeRecordingWriter,
    /** 后台调度（评分与 WAV 落盘），默认 Dispatchers.Default */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.Default
) {
    /**
     * Outside exitPractice, stage and phase change together only through enterStage, which derives
     * the phase.
     */
    private val _stage = MutableStateFlow(PracticeStage.SELECTED)
    val stage: StateFlow<PracticeStage> = _stage.asStateFlow()

    private val _phase = MutableStateFlow(PracticePhase.IDLE)
    val phase: StateFlow<PracticePhase> = _phase.asStateFlow()

    private val _selectedSentence = MutableStateFlow<PracticeSentence?>(null)
    val selectedSentence: StateFlow<PracticeSentence?> = _selectedSentence.asStateFlow()

    private val _listenMode = MutableStateFlow(PracticeListenMode.LISTEN_ORIGINAL)
    val listenMode: StateFlow<PracticeListenMode> = _listenMode.asStateFlow()

    private val _lastResult = MutableStateFlow<PracticeSessionResult?>(null)
    val lastResult: StateFlow<PracticeSessionResult?> = _lastResult.asStateFlow()

    /** 当前选中句的最好一次成绩 */
    private val _bestAttempt = MutableStateFlow<PracticeAttempt?>(null)
    val bestAttempt: StateFlow<PracticeAttempt?> = _bestAttempt.asStateFlow()

    /**
     * 本次评分录下的录音 wav 路径；[exitPractice] 时清空。
     */
    private val _recordingPath = MutableStateFlow<String?>(null)
    val recordingPath: StateFlow<String?> = _recordingPath.asStateFlow()

    // —— 状态机数据 ——
    private var songName: String = ""
    private var sentences: List<PracticeSentence> = emptyList()
    /**
     * An empty array means no session; currentReferencePcm44k then returns null.
     */
    private var referencePcm44k: FloatArray = FloatArray(0)
    private var pitchSemitones: Float = 0f
    private var tempoRatio: Float = 1.0f

    /** 进入练习前的引擎参数快照，退出时恢复 */
    private var snapshot: EngineSnapshot? = null

    /**
     * Loop bounds are handed over in playback time, so the seek callback multiplies back into song
     * time using the tempoRatio current at call time. Example at tempo 1.25: sentence 10000..15000
     * loops over 8000..12000, and a seek to 8000 becomes engine.seekTo(10000).
     */
    private val loopController = PracticeLoopController(
        isEngineLoopActive = { engine.isLoopingActive },
        seekTo = { engine.seekTo((it * tempoRatio).toLong()) }
    )

    /** 当前录音对应的句（开录时记下，提交评分用） */
    private var recordingSentence: PracticeSentence? = null
    /**
     * Best attempt captured when singing starts, before this attempt is recorded, so the result
     * can compare against it.
     */
    private var bestBefore: PracticeAttempt? = null
    private var scoringJob: Job? = null

    /** 最近一次引擎状态是否为 PLAYING */
    private var enginePlaying = false

    /** 开唱前由控制器自己触发的暂停：此时 onEngineState(PAUSED) 不废弃录音。 */
    private var selfTransitionPause = false

    /**
     * Playback-time position at which onPosition ends recording. It is reset to 0 whenever singing
     * ends or is abandoned.
     */
    private val _singEndPositionMs = MutableStateFlow(0L)
    val singEndPositionMs: StateFlow<Long> = _singEndPositionMs.asStateFlow()

    private val _singSkipped = MutableStateFlow(false)
    val singSkipped: StateFlow<Boolean> = _singSkipped.asStateFlow()

    private val _songCompleted = MutableStateFlow(false)
    val songCompleted: StateFlow<Boolean> = _songCompleted.asStateFlow()

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /**
     * 与 [userInitiatedPlayback]、enginePlaying 一起决定 SELECTED 阶段是否随播放进度切换选中句
     * （见 [advanceSelectionIfPassed]）。
     */
    private var followPlayback = false

    val currentSongName: String? get() = songName.takeIf { it.isNotBlank() }
    val currentReferencePcm44k: FloatArray? get() = referencePcm44k.takeIf { it.isNotEmpty() }

    /** 由 [enterDemo] 置 true；选句与会话启动时置 false。 */
    private var userInitiatedPlayback: Boolean = false

    /**
     * An empty sentence list leaves the session in SELECTED with nothing selected, since
     * selectSentence and playSelected both return early. Otherwise the session starts in DEMO on
     * the first sentence.
     */
    fun startSession(config: PracticeSessionConfig) {
        exitPractice() // 清理任何残留会话
        songName = config.songName
        sentences = config.sentences
        referencePcm44k = config.referencePcm44k
        pitchSemitones = config.pitchSemitones
        tempoRatio = config.tempoRatio
        snapshot = config.engineSnapshot
        logSentences("练习切句(会话启动)")
        applyModeGains()
        // 默认选中首句并开始演示
        selectSentence(0)
        userInitiatedPlayback = false
        followPlayback = false
        playSelected()
    }

    /** 退出练习：取消录音/停循环/取消评分/还原引擎参数，并清空会话数据。 */
    fun exitPractice() {
        // The snapshot is restored only if a session set one, so a call with no session just
        // stops, pauses and resets the flows.
        if (recorder.isRecording) recorder.cancel()
        loopController.stop()
        engine.stopLooping()
        scoringJob?.cancel()
        scoringJob = null
        engine.pause()
        snapshot?.let {
            engine.setVocalGain(it.vocalGain)
            engine.setAccompGain(it.accompGain)
            engine.setVolume(it.volume)
            engine.setPitchSemitones(it.pitchSemitones)
            engine.setTempoRatio(it.tempoRatio)
        }
        _stage.value = PracticeStage.SELECTED
        _phase.value = PracticePhase.IDLE
        _selectedSentence.value = null
        _lastResult.value = null
        _bestAttempt.value = null
        _recordingPath.value = null
        _message.value = null
        _singEndPositionMs.value = 0L
        _singSkipped.value = false
        _songCompleted.value = false
        recordingSentence = null
        bestBefore = null
        enginePlaying = false
        followPlayback = false
        userInitiatedPlayback = false
        // With no sentences, selection, stepping and seeking calls find nothing and do nothing.
        sentences = emptyList()
        referencePcm44k = FloatArray(0)
        songName = ""
        snapshot = null
    }

    // —— 句导航 ——

    /**
     * 选句：停循环并暂停；autoPlay 时进入 DEMO，否则 seek 到句首并回到 SELECTED。
     */
    fun selectSentence(index: Int, autoPlay: Boolean = false) {
        // Ignored while singing or while a score is still being computed. The best attempt is
        // looked up by song name and sentence index.
        if (!interactionUnlocked()) return
        val sentence = sentences.getOrNull(index) ?: return
        loopController.stop()
        engine.stopLooping()
        _selectedSentence.value = sentence
        _bestAttempt.value = scoreStore.bestFor(songName, index)
        _singSkipped.value = false
        _lastResult.value = null
        userInitiatedPlayback = false
        followPlayback = false
        engine.pause()
        if (autoPlay) {
            enterDemo()
        } else {
            engine.seekTo(sentence.startMs)
            enterStage(PracticeStage.SELECTED)
        }
    }

    /**
     * 句集重载：空列表忽略。重算选中句：startMs 与文本都相同的句优先，
     * 否则按原 index 夹紧到新列表；DEMO 阶段重挂该句循环。
     */
    fun updateSentences(newSentences: List<PracticeSentence>) {
        // Example: the selected sentence is index 7 and the new list has 5 sentences, none with
        // the same start and text, so index 4 is selected. Only DEMO re-arms the loop. In other
        // stages the selection is swapped without seeking, and recordingSentence keeps the old
        // sentence.
        if (newSentences.isEmpty()) return
        sentences = newSentences
        logSentences("练习切句(行集重载)")
        val current = _selectedSentence.value ?: return
        val matched = newSentences.indexOfFirst { it.startMs == current.startMs && it.text == current.text }
        val newIndex = if (matched >= 0) matched else current.index.coerceIn(0, newSentences.lastIndex)
        val newSelected = newSentences.getOrNull(newIndex) ?: return
        _selectedSentence.value = newSelected
        _bestAttempt.value = scoreStore.bestFor(songName, newSelected.index)
        if (_stage.value == PracticeStage.DEMO) {
            loopController.start(
                (newSelected.startMs / tempoRatio).toLong(),
                (newSelected.endMs / tempoRatio).toLong(),
                false
            )
            engine.seekTo(newSelected.startMs)
        }
    }

    /** 选上一句，首句时不动。 */
    fun selectPrevSentence() = stepSentence(-1)

    /** 选下一句，末句时不动。 */
    fun selectNextSentence() = stepSentence(+1)

    /**
     * 步进选句（prev/next 复用）：取 [_selectedSentence].index+delta 的句并自动演示；越界或未选句时不动。
     */
    private fun stepSentence(delta: Int) {
        val current = _selectedSentence.value ?: return
        // Uses the sentence's index as its position in the list, which holds because the splitter
        // numbers sentences contiguously.
        val target = sentences.getOrNull(current.index + delta) ?: return
        // selectSentence applies the interaction gate, so stepping does nothing while singing.
        selectSentence(target.index, autoPlay = true)
    }

    // —— 演示听唱（DEMO 阶段）——

    /** 开始/再次播放选中句（进入 DEMO 阶段） */
    fun playSelected() {
        if (!interactionUnlocked()) return
        if (_selectedSentence.value == null) return
        _singSkipped.value = false
        enterDemo()
    }

    /** 暂停演示 */
    fun pausePlayback() {
        if (!interactionUnlocked()) return
        loopController.stop()
        engine.stopLooping()
        enterStage(PracticeStage.SELECTED)
        engine.pause()
    }

    /**
     * 跳过演唱：
     * - SELECTED → 直接开始演示；
     * - DEMO → 标记跳过，循环末尾时重新演示而不开唱；
     * - SING → 取消录音，回到当前句 DEMO；
     * - SCORE → 重新演示当前句。
     */
    fun skipSinging() {
        // Not gated by interactionUnlocked, so this is how SING is left without scoring. In SCORE
        // it re-demos whether or not a result exists.
        when (_stage.value) {
            PracticeStage.SELECTED -> enterDemo()
            PracticeStage.DEMO -> _singSkipped.value = true
            PracticeStage.SING -> {
                recorder.cancel()
                _singSkipped.value = true
                _singEndPositionMs.value = 0L
                // Restores the listen-mode gains that startSinging replaced with the sing-along
                // gains.
                applyModeGains()
                enterDemo()
            }
            PracticeStage.SCORE -> enterDemo()
        }
    }

    /** 进度条 seek：停循环 → seek + 选中目标位置所在的句 */
    fun seekPlayback(targetMs: Long) {
        if (!interactionUnlocked()) return
        loopController.stop()
        engine.stopLooping()
        enterStage(PracticeStage.SELECTED)
        engine.seekTo(targetMs)
        followPlayback = true
        // The target is the last sentence starting at or before the target. If the target lies
        // before every start, the first sentence is used. Example: starts at 2000 and 8000; 500
        // selects the first, 9000 the second.
        val target = sentences.lastOrNull { targetMs >= it.startMs }
            ?: sentences.firstOrNull()?.takeIf { targetMs < it.startMs }
        if (target != null && target.index != _selectedSentence.value?.index) {
            _selectedSentence.value = target
            _bestAttempt.value = scoreStore.bestFor(songName, target.index)
        }
    }

    fun setListenMode(mode: PracticeListenMode) {
        _listenMode.value = mode
        // 录音中（SING）不改增益，新值在之后调用 applyModeGains 时生效。
        if (_stage.value != PracticeStage.SING) applyModeGains()
    }

    /**
     * Any stage other than DEMO goes through playSelected, which applies the interaction gate.
     */
    fun toggleLoop() {
        if (_stage.value == PracticeStage.DEMO) {
            pausePlayback()
        } else {
            playSelected()
        }
    }

    // —— 录音演唱评分（SING 阶段）——

    /** 开始录音演唱评分（SING 阶段） */
    fun startRecordingAndScore() {
        if (!interactionUnlocked()) return
        if (_selectedSentence.value == null) return
        _singSkipped.value = false
        startSinging()
    }

    /** 重播选中句 */
    fun replaySelectedSentence() = playSelected()

    fun restartFromBeginning() {
        // Seeking to 0 also selects the first sentence and enables following playback.
        seekPlayback(0L)
    }

    // —— 引擎事件输入 ——

    /**
     * 播放进度：
     * - SELECTED：随播放切换选中句；
     * - DEMO：循环到达末尾时开唱（已跳过则重新演示）；
     * - SING：到达句尾时提交评分。
     */
    fun onPosition(positionMs: Long) {
        // positionMs is in playback time, the same scale as the loop bounds and
        // _singEndPositionMs.
        when (_stage.value) {
            PracticeStage.SELECTED -> advanceSelectionIfPassed(positionMs)
            PracticeStage.DEMO -> {
                if (loopController.onPosition(positionMs) == LoopEvent.REACHED_END) {
                    if (_singSkipped.value) {
                        enterDemo()
                    } else {
                        startSinging()
                    }
                }
            }
            PracticeStage.SING -> {
                // After finishRecordingAndScore switches to SCORE, later positions are ignored, so
                // scoring is submitted once per take.
                if (positionMs >= _singEndPositionMs.value) finishRecordingAndScore()
            }
            PracticeStage.SCORE -> {}
        }
    }

    /** 引擎状态：录音中被外部暂停则放弃本次录音并回到 SELECTED。 */
    fun onEngineState(state: PlaybackState) {
        // PLAYING clears selfTransitionPause, so the flag only shields the pause that startSinging
        // issues before its own play. States other than PLAYING and PAUSED only update
        // enginePlaying.
        enginePlaying = (state == PlaybackState.PLAYING)
        if (state == PlaybackState.PLAYING) {
            selfTransitionPause = false
            return
        }
        // A pause reaching this point during SING came from outside the controller, so the take is
        // dropped and demo gains come back.
        if (state == PlaybackState.PAUSED && _stage.value == PracticeStage.SING && !selfTransitionPause) {
            recorder.cancel()
            _singEndPositionMs.value = 0L
            _message.value = "播放已暂停，本次录音已放弃"
            applyModeGains() // 还原演示声部
            enterStage(PracticeStage.SELECTED)
        }
    }

    // —— 内部 ——

    /**
     * 交互是否解锁：
     * - SING 阶段锁定；
     * - SCORE 阶段有结果前锁定。
     */
    private fun interactionUnlocked(): Boolean =
        _stage.value != PracticeStage.SING &&
            !(_stage.value == PracticeStage.SCORE && _lastResult.value == null)

    /** → DEMO：seek 句首 + 循环 + play */
    private fun enterDemo() {
        // Does not check the interaction gate; callers do. Loop bounds go in playback time, while
        // the seek uses the song-time start.
        val sentence = _selectedSentence.value ?: return
        userInitiatedPlayback = true
        followPlayback = true
        applyModeGains()
        _lastResult.value = null
        loopController.start(
            (sentence.startMs / tempoRatio).toLong(),
            (sentence.endMs / tempoRatio).toLong(),
            false
        )
        engine.seekTo(sentence.startMs)
        engine.play()
        enterStage(PracticeStage.DEMO)
    }

    /**
     * → SING：停循环并暂停，切到跟唱声部，seek 句首后开录并播放；开录失败则回到 DEMO。
     */
    private fun startSinging() {
        val sentence = _selectedSentence.value ?: return
        loopController.stop()
        engine.stopLooping()
        // Set before pausing so the resulting PAUSED event does not discard the take about to
        // start.
        selfTransitionPause = true
        engine.pause()
        engine.setVocalGain(PracticeListenMode.SING_ALONG.vocalGain)
        engine.setAccompGain(PracticeListenMode.SING_ALONG.accompGain)
        _lastResult.value = null
        recordingSentence = sentence
        // Example: endMs 15000 at tempo 1.25 gives 12000, the playback position that ends the
        // take.
        _singEndPositionMs.value = (sentence.endMs / tempoRatio).toLong()
        bestBefore = scoreStore.bestFor(songName, sentence.index)
        // Seeking before the recorder starts and playing only after it has started lets the take
        // cover the sentence from its start.
        engine.seekTo(sentence.startMs)
        try {
            recorder.start()
        } catch (e: Throwable) {
            _message.value = "无法开始录音：${e.message}"
            _singEndPositionMs.value = 0L
            applyModeGains()
            enterDemo()
            return
        }
        engine.play()
        enterStage(PracticeStage.SING)
    }

    /**
     * 停止录音 → 在 ioDispatcher 上评分、保存 WAV 并记录成绩 → enterStage(SCORE)；
     * 任一步失败则提示并回到 DEMO。最后一句评完时标记整首完成。
     */
    private fun finishRecordingAndScore() {
        val sentence = recordingSentence ?: return
        // With no result yet, SCORE maps to the SCORING phase, locks interaction and makes
        // onPosition ignore further positions. Because the stage is already SCORE, the pause below
        // cannot trigger the abandon path in onEngineState.
        enterStage(PracticeStage.SCORE)
        _singEndPositionMs.value = 0L
        engine.pause()
        val recording: PracticeRecording = try {
            recorder.stop()
        } catch (e: Throwable) {
            _message.value = "录音读取失败：${e.message}"
            applyModeGains()
            enterDemo()
            return
        }
        // All blocking work runs on ioDispatcher; the flows are updated back on the scope's
        // context.
        scoringJob = scope.launch {
            val (result, wavPath, best) = try {
                withContext(ioDispatcher) {
                    val r = pipeline.scoreSentence(
                        referencePcm44k,
                        sentence,
                        recording,
                        pitchSemitones,
                        tempoRatio
                    )
                    val wav = saveRecordingWav(sentence, recording)
                    val attempt = PracticeAttempt(
                        sentenceIndex = sentence.index,
                        timestampMs = epochMillis(),
                        total = r.total,
                        grade = r.grade.toString(),
                        pitchScore = r.pitchScore,
                        rhythmScore = r.rhythmScore,
                        coverageScore = r.coverageScore,
                        recordingPath = wav,
                        pitchSemitones = pitchSemitones,
                        tempoRatio = tempoRatio
                    )
                    scoreStore.recordAttempt(songName, attempt)
                    // Best is read after recordAttempt, so it already includes this take.
                    Triple(r, wav, scoreStore.bestFor(songName, sentence.index))
                }
            } catch (e: Throwable) {
                _message.value = "评分失败：${e.message}"
                applyModeGains()
                enterDemo()
                return@launch
            }
            _recordingPath.value = wavPath
            _lastResult.value = PracticeSessionResult(sentence.index, result, bestBefore = bestBefore)
            _bestAttempt.value = best
            applyModeGains()
            // Entering SCORE again turns the phase into RESULT now that a result exists, which
            // unlocks interaction.
            enterStage(PracticeStage.SCORE)
            // Set only after the last sentence is scored, and cleared only by exitPractice.
            if (sentence.index == sentences.lastIndex) {
                _songCompleted.value = true
            }
        }
    }

    /**
     * The SCORE phase depends on _lastResult, so callers set the result before calling.
     */
    private fun enterStage(stage: PracticeStage) {
        _stage.value = stage
        _phase.value = when (stage) {
            PracticeStage.SELECTED -> PracticePhase.IDLE
            PracticeStage.DEMO -> PracticePhase.LISTEN_LOOP
            PracticeStage.SING -> PracticePhase.RECORDING
            PracticeStage.SCORE -> if (_lastResult.value == null) PracticePhase.SCORING else PracticePhase.RESULT
        }
    }

    /**
     * 随播放进度切换选中句：仅在非循环、用户发起且跟随播放、引擎正在播放时生效。
     * 越过句尾选下一句；回到句首之前选起点不晚于当前位置的最后一句。
     */
    private fun advanceSelectionIfPassed(positionMs: Long) {
        // Example at tempo 1 with sentence 5000..9000: position 9100 selects the next sentence,
        // and 3000 selects the last sentence starting at or before 3000. Each call moves forward
        // by at most one sentence, and it never seeks.
        if (engine.isLoopingActive) return
        if (userInitiatedPlayback && followPlayback && enginePlaying) {
            val sentence = _selectedSentence.value ?: return
            val endPlaybackMs = (sentence.endMs / tempoRatio).toLong()
            val startPlaybackMs = (sentence.startMs / tempoRatio).toLong()
            val next = when {
                positionMs >= endPlaybackMs -> sentences.getOrNull(sentence.index + 1)
                positionMs < startPlaybackMs -> sentences.lastOrNull { positionMs >= (it.startMs / tempoRatio).toLong() }
                else -> null
            }
            if (next == null || next.index == sentence.index) return
            _selectedSentence.value = next
            _bestAttempt.value = scoreStore.bestFor(songName, next.index)
        }
    }

    /** 按当前听音模式设置人声/伴奏增益。 */
    private fun applyModeGains() {
        // Whatever gains are set here are overwritten by startSinging until singing ends.
        val mode = _listenMode.value
        engine.setVocalGain(mode.vocalGain)
        engine.setAccompGain(mode.accompGain)
    }

    /** 记录句数以及首句、末句的时间范围。 */
    private fun logSentences(reason: String) {
        // Does nothing when there are no sentences.
        val first = sentences.firstOrNull() ?: return
        val last = sentences.lastOrNull() ?: return
        PlatformLog.i(
            LOG_TAG_PRACTICE_SPLIT,
            "$reason：共 ${sentences.size} 句，首句 [${first.startMs},${first.endMs}ms]，" +
                "末句 [${last.startMs},${last.endMs}ms]"
        )
    }

    /** 把本句录音交给 recordingWriter 保存，返回保存路径。 */
    internal fun saveRecordingWav(sentence: PracticeSentence, recording: PracticeRecording): String? =
        recordingWriter.save(songName, sentence.index, recording.pcm, recording.sampleRate)
}
