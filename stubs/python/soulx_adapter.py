#!/usr/bin/python3
# Stand-in for the SoulX-Singer adapter (soulx-adapter.py) that SoulxVoiceConverter starts and reads JSON progress
# lines from. It takes the same arguments, reads --source (16-bit PCM WAV), shifts its pitch by --pitch-shift
# semitones (resampling), brings its level to that of --reference and writes a 16-bit mono WAV to --out, posting
# LOAD_MODEL, F0, INFER, INFER_DONE and COMPLETED; on failure it posts FAILED and exits 1.
import argparse, array, json, math, sys, wave

def post(phase, message, **extra):
    print(json.dumps(dict(phase=phase, message=message, **extra)), flush=True)

def read_mono(path):
    with wave.open(path) as w:
        if w.getsampwidth() != 2:
            raise ValueError("16-bit PCM expected: " + path)
        pcm, ch = array.array("h", w.readframes(w.getnframes())), w.getnchannels()
        return [sum(pcm[i:i + ch]) / ch / 32768 for i in range(0, len(pcm) - ch + 1, ch)], w.getframerate()

def rms(x):
    return math.sqrt(sum(s * s for s in x) / len(x)) if x else 0.0

p = argparse.ArgumentParser()
for arg in ("--source", "--reference", "--out", "--env", "--device", "--fp16", "--timeout-min"):
    p.add_argument(arg, required=arg in ("--source", "--reference", "--out"))
p.add_argument("--pitch-shift", type=int, default=0)
a = p.parse_args()

try:
    post("LOAD_MODEL", "reference " + a.reference, percent=5)
    ref, _ = read_mono(a.reference)
    if rms(ref) == 0:
        raise ValueError("reference is silent")
    src, sr = read_mono(a.source)
    post("F0", "%d samples at %d Hz" % (len(src), sr))
    ratio = 2 ** (a.pitch_shift / 12)
    post("INFER", "pitch x%.3f" % ratio, eta_min=0.0)
    out = []
    for i in range(int(len(src) / ratio)):
        pos = i * ratio
        k = int(pos)
        nxt = src[k + 1] if k + 1 < len(src) else src[k]
        out.append(src[k] + (nxt - src[k]) * (pos - k))
    gain = rms(ref) / rms(out) if rms(out) > 0 else 1.0
    with wave.open(a.out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(sr)
        w.writeframes(array.array("h", (max(-32768, min(32767, round(s * gain * 32768))) for s in out)).tobytes())
    post("INFER_DONE", "wrote " + a.out)
    post("COMPLETED", "done")
except (OSError, EOFError, wave.Error, ValueError) as e:
    post("FAILED", str(e))
    sys.exit(1)
