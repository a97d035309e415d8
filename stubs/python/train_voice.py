#!/usr/bin/python3
# Stand-in for the voice engine's train_voice.py (RVC training), which DesktopVoiceTrainer starts and reads JSON
# progress lines from. It checks the recorded WAV (16-bit PCM, not empty), posts the phases and one TRAINING line per
# epoch, and exports the stand-in SVC model (stubs/models/voice_model.onnx) as <model-dir>/voice_model.onnx.
# Exit 0 on success; an unreadable or empty recording exits 1.
import argparse, array, json, os, shutil, sys, wave

def post(phase, percent, message, eta=0):
    print(json.dumps({"phase": phase, "percent": percent, "message": message, "eta_min": eta}), flush=True)

p = argparse.ArgumentParser()
p.add_argument("--audio", required=True)
p.add_argument("--name", required=True)
p.add_argument("--model-dir", required=True)
p.add_argument("--epochs", type=int, default=20)
a = p.parse_args()

post("PREPROCESS", 0, "reading " + os.path.basename(a.audio))
try:
    with wave.open(a.audio) as w:
        if w.getsampwidth() != 2:
            raise ValueError("16-bit PCM expected")
        pcm = array.array("h", w.readframes(w.getnframes()))
except (OSError, EOFError, wave.Error, ValueError) as e:
    print("cannot read audio: %s" % e, file=sys.stderr)
    sys.exit(1)
if not pcm:
    print("audio is empty", file=sys.stderr)
    sys.exit(1)
post("FEATURE_EXTRACTION", 10, "%.1f s at %d Hz" % (len(pcm) / w.getframerate(), w.getframerate()))
for epoch in range(1, a.epochs + 1):
    post("TRAINING", 10 + 80 * epoch // a.epochs, "epoch %d/%d" % (epoch, a.epochs), a.epochs - epoch)
post("EXPORTING_ONNX", 95, "exporting voice_model.onnx")
os.makedirs(a.model_dir, exist_ok=True)
shutil.copyfile(os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "models", "voice_model.onnx"),
                os.path.join(a.model_dir, "voice_model.onnx"))
post("COMPLETED", 100, "model for " + a.name)
