# Stand-in for the voice engine's export_hubert_onnx.py, which turns the HuBERT base weights in
# rvc/assets/hubert_base into rvc/assets/hubert_base/hubert_v2.onnx. It reads config.json and
# pytorch_model.bin there and writes, with Debian's python3-onnx, a model of the HuBERT shape: input
# "source" float32 [1, N] at 16 kHz -> output "feats" [1, N // 320, hidden_size], a projection of
# 320-sample frames seeded by the weights. Missing inputs fail with a traceback and exit 1, as the real
# export does.
import hashlib
import json
import os

import numpy as np
from onnx import TensorProto, helper, numpy_helper, save

base = os.path.join(os.path.dirname(os.path.abspath(__file__)), "rvc", "assets", "hubert_base")
with open(os.path.join(base, "config.json")) as f:
    dim = json.load(f).get("hidden_size", 768)
with open(os.path.join(base, "pytorch_model.bin"), "rb") as f:
    seed = int.from_bytes(hashlib.sha256(f.read()).digest()[:8], "little")

proj = np.random.default_rng(seed).standard_normal((320, dim)).astype(np.float32) / 320
consts = [numpy_helper.from_array(np.array(v, dtype=np.int64), name)
          for name, v in [("one", [1]), ("hop", [320]), ("zero", [0]), ("frames_shape", [1, -1, 320])]]
nodes = [
    helper.make_node("Shape", ["source"], ["dims"]),
    helper.make_node("Gather", ["dims", "one"], ["n"]),
    helper.make_node("Div", ["n", "hop"], ["t"]),
    helper.make_node("Mul", ["t", "hop"], ["used"]),
    helper.make_node("Slice", ["source", "zero", "used", "one"], ["cut"]),
    helper.make_node("Reshape", ["cut", "frames_shape"], ["frames"]),
    helper.make_node("MatMul", ["frames", "proj"], ["feats"]),
]
graph = helper.make_graph(
    nodes, "hubert_stand_in",
    [helper.make_tensor_value_info("source", TensorProto.FLOAT, [1, "N"])],
    [helper.make_tensor_value_info("feats", TensorProto.FLOAT, [1, "T", dim])],
    consts + [numpy_helper.from_array(proj, "proj")],
)
save(helper.make_model(graph, opset_imports=[helper.make_opsetid("", 17)]), os.path.join(base, "hubert_v2.onnx"))
print("exported", os.path.join(base, "hubert_v2.onnx"))
