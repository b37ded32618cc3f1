"""Stand-in for real devices: a simulated app, shared by the adb, xcrun and wda stand-ins.
The devices and the app come from devices.json (or DEVSCENARIO_DEVICES); each device's state lives in a
JSON file under DEVSCENARIO_STUB_STATE (default: /tmp/devscenario-stubs)."""
import hashlib, json, os, re, struct, urllib.request, zlib
from xml.sax.saxutils import escape

quote = lambda text: '"%s"' % escape(text, {'"': "&quot;"})

HERE = os.path.dirname(os.path.abspath(__file__))
CONFIG = json.load(open(os.environ.get("DEVSCENARIO_DEVICES", os.path.join(HERE, "devices.json"))))
APP = CONFIG["app"]
STATE = os.environ.get("DEVSCENARIO_STUB_STATE", "/tmp/devscenario-stubs")


def load(serial):
    try:
        return json.load(open(os.path.join(STATE, serial + ".json")))
    except FileNotFoundError:
        return {"running": False, "env": {}, "screen": None, "focus": None, "inputs": {}, "log": []}


def save(serial, state):
    os.makedirs(STATE, exist_ok=True)
    json.dump(state, open(os.path.join(STATE, serial + ".json"), "w"))


def fetch(env, path):
    base = env.get("DEVTOOL_MOCK_BASE_URL")
    if not base:
        return ""
    try:
        with urllib.request.urlopen(base + path, timeout=5) as response:
            body = response.read().decode()
            if response.headers.get("Content-Type", "").startswith("text/event-stream"):
                return "".join(line[5:].strip() for line in body.splitlines() if line.startswith("data:"))
            return body
    except OSError:
        return ""


def visible(state):
    hidden = state["env"].get("DEVSCENARIO_MUTATION") if APP.get("mutations") else None
    return [e for e in APP["screens"][state["screen"]] if e["id"] != hidden] if state["running"] else []


def nodes(serial):
    """The screen as (id, text, package) in drawing order; element i is drawn at y = i * 100."""
    state = load(serial)
    if not state["running"]:
        return [("launcher", "Home", "com.android.launcher")]
    env, shown = state["env"], []
    for element in visible(state):
        text = fetch(env, element["fetch"]) if "fetch" in element else element.get("text", "")
        text = re.sub(r"\$\{(\w+)\}", lambda m: env.get(m.group(1), ""), state["inputs"].get(element["id"], text))
        shown.append((element["id"], text, element.get("package", APP["id"])))
    return shown + [("devscenario.sdk", "", APP["id"])] * bool(APP.get("sdk"))


def tap(serial, x, y):
    state = load(serial)
    elements = visible(state)
    index = int(y) // 100
    if 0 <= index < len(elements):
        element = elements[index]
        state["log"].append("I/Input: tap %s" % element["id"])
        if element.get("input"):
            state["focus"] = element["id"]
        if element.get("go"):
            state["screen"], state["focus"] = element["go"], None
    save(serial, state)


def type_text(serial, text):
    state = load(serial)
    if state["focus"]:
        state["inputs"][state["focus"]] = state["inputs"].get(state["focus"], "") + text
    save(serial, state)


def launch(serial, app, env):
    state = load(serial)
    if app == APP["id"]:
        state.update(running=True, env=env, screen=APP["start"], focus=None, inputs={})
        state["log"].append("I/ActivityManager: Start proc %s env=%s" % (app, sorted(env)))
    save(serial, state)


def stop(serial, app):
    state = load(serial)
    state["running"] = False
    state["log"].append("I/ActivityManager: Force stopping %s" % app)
    save(serial, state)


def png(serial):
    """A 4x4 picture whose colour depends on the screen."""
    r, g, b = hashlib.sha1(json.dumps(nodes(serial)).encode()).digest()[:3]
    rows = b"".join(b"\0" + bytes([r, g, b]) * 4 for _ in range(4))
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 4, 4, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def uiautomator_xml(serial):
    rows = "".join('<node index="%d" text=%s resource-id=%s package=%s bounds="[0,%d][1080,%d]"/>'
                   % (i, quote(t), quote(n), quote(p), i * 100, i * 100 + 100)
                   for i, (n, t, p) in enumerate(nodes(serial)))
    return "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">%s</hierarchy>" % rows


def wda_xml(serial):
    rows = "".join('<XCUIElementTypeOther name=%s label=%s x="0" y="%d" width="390" height="100"/>'
                   % (quote(n), quote(t), i * 100) for i, (n, t, _) in enumerate(nodes(serial)))
    return '<?xml version="1.0" encoding="UTF-8"?><XCUIElementTypeApplication>%s</XCUIElementTypeApplication>' % rows
