#!/usr/bin/python3
# Stand-ins for the downloaded ONNX models (HT-Demucs separator, DeepFilterNet3 enc/erb_dec/df_dec + config.ini,
# HuBERT, RMVPE and the SVC voice model): tiny graphs with the tensor names and shapes that the code feeds and reads,
# each doing its job in a small way. Run with Debian's python3-onnx (onnx 1.12, opset 17): /usr/bin/python3 make_models.py
import math, os
import numpy as np
import onnx
from onnx import TensorProto as T, helper as h, numpy_helper as nh

OUT = os.path.dirname(os.path.abspath(__file__))
F, I64 = T.FLOAT, T.INT64

def save(name, nodes, inputs, outputs, consts=()):
    inits = [nh.from_array(np.asarray(v), k) for k, v in consts]
    g = h.make_graph(nodes, name, [h.make_tensor_value_info(*i) for i in inputs],
                     [h.make_tensor_value_info(*o) for o in outputs], inits)
    m = h.make_model(g, opset_imports=[h.make_opsetid("", 17)], producer_name="zenvibex-stubs")
    onnx.checker.check_model(m)
    onnx.save(m, os.path.join(OUT, name))

n = h.make_node
i64 = lambda *v: np.array(v, dtype=np.int64)
f32 = lambda *v: np.array(v, dtype=np.float32)

# HT-Demucs: mix [1,2,N] -> stems [1,4,2,N] (drums, bass, other, vocals); vocals = 0.5 x mix, the rest silent.
save("htdemucs_ft_vocals_fp16weights.onnx",
     [n("Unsqueeze", ["mix", "ax1"], ["u"]), n("Mul", ["u", "stem_gain"], ["stems"])],
     [("mix", F, [1, 2, "N"])], [("stems", F, [1, 4, 2, "N"])],
     [("ax1", i64(1)), ("stem_gain", f32(0, 0, 0, 0.5).reshape(1, 4, 1, 1))])

# DeepFilterNet3 encoder: features pass through as the embedding and skip tensors.
save("enc.onnx",
     [n("Identity", ["feat_erb"], [o]) for o in ("emb", "e0", "e1", "e2", "e3")] +
     [n("Identity", ["feat_spec"], ["c0"])],
     [("feat_erb", F, [1, 1, "T", 32]), ("feat_spec", F, [1, 2, "T", 96])],
     [(o, F, [1, 1, "T", 32]) for o in ("emb", "e0", "e1", "e2", "e3")] + [("c0", F, [1, 2, "T", 96])])
# ERB decoder: unit gain for every band of every frame, m [1,1,T,32].
save("erb_dec.onnx",
     [n("Sum", ["e0", "e1", "e2", "e3"], ["s"]), n("Mul", ["emb", "s"], ["p"]), n("Mul", ["p", "zero"], ["z"]),
      n("Add", ["z", "one"], ["m"])],
     [(x, F, [1, 1, "T", 32]) for x in ("emb", "e0", "e1", "e2", "e3")], [("m", F, [1, 1, "T", 32])],
     [("zero", f32(0)), ("one", f32(1))])
# DF decoder: complex FIR coefs [1,T,96,5,2] = 1 on the centre tap (order 5, lookahead 2), so the spectrum passes.
taps = np.zeros((96, 5, 2), np.float32); taps[:, 2, 0] = 1
save("df_dec.onnx",
     [n("ReduceSum", ["emb", "ax13"], ["e"], keepdims=0), n("ReduceSum", ["c0", "ax13"], ["c"], keepdims=0),
      n("Add", ["e", "c"], ["ec"]), n("Mul", ["ec", "zero"], ["z"]), n("Unsqueeze", ["z", "ax234"], ["zu"]),
      n("Add", ["zu", "taps"], ["coefs"])],
     [("emb", F, [1, 1, "T", 32]), ("c0", F, [1, 2, "T", 96])], [("coefs", F, [1, "T", 96, 5, 2])],
     [("ax13", i64(1, 3)), ("ax234", i64(2, 3, 4)), ("zero", f32(0)), ("taps", taps)])
with open(os.path.join(OUT, "config.ini"), "w") as f:
    f.write("# Stand-in for the DeepFilterNet3 config.ini (written by make_models.py): the hyperparameters the code reads\n[df]\nsr = 48000\nfft_size = 960\nhop_size = 480\n"
            "nb_erb = 32\nnb_df = 96\nnorm_tau = 1\n\n[deepfilternet]\ndf_order = 5\ndf_lookahead = 2\n")

# HuBERT: 16 kHz wave [1,N] -> [1,T,768], T = (N-400)/320+1; each frame's mean level times a fixed projection.
proj = np.cos(np.arange(768, dtype=np.float32) * 0.37).astype(np.float32)
save("hubert_v2.onnx",
     [n("Abs", ["source"], ["a"]), n("Unsqueeze", ["a", "ax1"], ["u"]),
      n("AveragePool", ["u"], ["p"], kernel_shape=[400], strides=[320]),
      n("Transpose", ["p"], ["t"], perm=[0, 2, 1]), n("Mul", ["t", "proj"], ["feats"])],
     [("source", F, [1, "N"])], [("feats", F, [1, "T", 768])], [("ax1", i64(1)), ("proj", proj)])

# RMVPE: log-mel [1,128,T] (HTK, 0-8000 Hz) -> F0 [1,T]: centre frequency of the strongest mel band, 0 where quiet.
mel = lambda hz: 2595 * math.log10(1 + hz / 700)
centre = f32(*[700 * (10 ** (mel(8000) * (m + 1) / 129 / 2595) - 1) for m in range(128)])
save("rmvpe.onnx",
     [n("ArgMax", ["mel"], ["k"], axis=1, keepdims=0), n("Gather", ["centre", "k"], ["hz"]),
      n("ReduceMax", ["mel"], ["peak"], axes=[1], keepdims=0), n("Greater", ["peak", "quiet"], ["v"]),
      n("Cast", ["v"], ["vf"], to=F), n("Mul", ["hz", "vf"], ["f0"])],
     [("mel", F, [1, 128, "T"])], [("f0", F, [1, "T"])], [("centre", centre), ("quiet", f32(0))])

# SVC voice model: phone, phone_lengths, pitch, nsff0, sid -> 48 kHz audio [1,1,T*480]: a sine at nsff0 for each
# 10 ms frame (continuous phase), its level following the phone features, silent where unvoiced.
save("voice_model.onnx",
     [n("Unsqueeze", ["nsff0", "ax2"], ["f3"]), n("Expand", ["f3", "hop"], ["fe"]), n("Reshape", ["fe", "flat"], ["fs"]),
      n("Div", ["fs", "sr"], ["cyc"]), n("CumSum", ["cyc", "ax2s"], ["ph"]), n("Mul", ["ph", "twopi"], ["rad"]),
      n("Sin", ["rad"], ["s"]), n("Greater", ["fs", "zero"], ["v"]), n("Cast", ["v"], ["vf"], to=F),
      n("Abs", ["phone"], ["pa"]), n("ReduceMean", ["pa"], ["pm"], axes=[2], keepdims=1), n("Add", ["pm", "amp"], ["pl"]),
      n("Expand", ["pl", "hop"], ["le"]), n("Reshape", ["le", "flat"], ["lv"]), n("Mul", ["s", "vf"], ["sv"]),
      n("Mul", ["sv", "lv"], ["audio"])],
     [("phone", F, [1, "T", 768]), ("phone_lengths", I64, [1]), ("pitch", I64, [1, "T"]), ("nsff0", F, [1, "T"]),
      ("sid", I64, [1])], [("audio", F, [1, 1, "L"])],
     [("ax2", i64(2)), ("hop", i64(1, 1, 480)), ("flat", i64(1, 1, -1)), ("sr", f32(48000)), ("ax2s", i64(2)),
      ("twopi", f32(2 * math.pi)), ("zero", f32(0)), ("amp", f32(0.3))])
