#!/usr/bin/env python3
"""Makes the game's data files in src/main/resources: menu.bin (texts, screen item lists, font
metrics, level table, track outlines), t.bin (the track), the placeholder images (plain fills)
and the silent music. Run from the repository root: python3 tools/make_data.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# ---------------------------------------------------------------- images


def png(name, width, height, fill, cells=None):
    """Writes an RGBA PNG filled with one colour; cells is a list of (x, y, w, h, rgba) blocks
    drawn over it."""
    pixels = [[fill] * width for _ in range(height)]
    for (cx, cy, cw, ch, colour) in cells or []:
        for y in range(cy, cy + ch):
            for x in range(cx, cx + cw):
                pixels[y][x] = colour
    raw = b"".join(b"\0" + b"".join(struct.pack("BBBB", *p) for p in row) for row in pixels)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    data = (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


CLEAR = (0, 0, 0, 0)

# ---------------------------------------------------------------- fonts
# Three fonts of lower case letters, digits and some punctuation, each glyph a block. Image row 0
# holds the 26 letters, row 1 the digits and then the punctuation.
PUNCT = ":.,?!-/'+()"
FONTS = [(6453, 9, 6, (255, 255, 255, 255)), (6596, 9, 5, (255, 240, 120, 255)), (6762, 9, 4, (255, 255, 255, 255))]


def font(buf, offset, height, width, colour, image):
    narrow = max(1, width // 2)
    table = [height, 0, 1 | 4 | 8, 2, 26, 10 + len(PUNCT)]
    cells = []
    for i in range(26):
        table += [i * width, width - 1]
        cells.append((i * width, 0, width - 1, height, colour))
    for i in range(10):
        table += [i * width, width - 1]
        cells.append((i * width, height, width - 1, height, colour))
    x = 10 * width
    for c in PUNCT:
        table += [ord(c), x, narrow]
        cells.append((x, height, narrow, height, colour))
        x += narrow + 1
    table.append(255)
    buf[offset:offset + len(table)] = bytes(table)
    png(image, max(26 * width, x), 2 * height, CLEAR, cells)


# ---------------------------------------------------------------- texts
TEXTS = {
    1: "main menu", 2: "single race", 3: "season", 4: "high scores", 5: "help", 6: "exit",
    7: "choose mode", 9: "timed", 10: "series", 11: "timed events", 12: "race series",
    13: "choose rider", 14: "choose track", 15: "race season", 16: "red", 17: "blue", 18: "green",
    19: "red", 20: "blue", 21: "green", 22: "timed season", 23: "upgrades", 24: "reset season",
    25: "upgrade shop", 26: "next event", 27: "reset season?", 28: "exit game?",
    29: "season complete", 30: "1st", 31: "2nd", 32: "3rd", 33: "prize", 34: "bonus",
    35: ("", 8), 36: ("", 8), 37: "total", 38: ("", 8), 39: ("", 8),
    40: "handling", 41: "top speed", 42: "boost stock", 43: "cash", 44: "cost", 45: "buy",
    46: "sound off", 47: "sound on", 48: "paused", 49: "controls", 50: "rules", 51: "about",
    52: "exit", 53: "yes", 54: "no", 55: "select", 56: "back", 57: "next", 58: "done",
    59: "points", 60: ("", 8), 61: ("0000", 8), 63: ("0 : 00 . 00", 12), 64: ("1", 2),
    65: "lap", 66: ("0", 2), 67: ("", 10), 68: "continue", 69: "your name", 70: "results",
    71: ("", 16), 72: "loading", 73: "pause", 74: "quit?", 75: "resume", 76: "standings",
    77: "final standings", 78: "series scores", 79: "3", 80: "2", 81: "1", 82: "season over",
    83: ("01200", 6), 84: ("00900", 6), 85: ("00600", 6), 86: ("00400", 6), 87: ("00200", 6),
    88: ("04000", 6), 89: ("03000", 6), 90: ("02000", 6), 91: ("01000", 6), 92: ("00500", 6),
    93: ("ace", 10), 94: ("max", 10), 95: ("kim", 10), 96: ("lou", 10), 97: ("sam", 10),
    98: ("ace", 10), 99: ("max", 10), 100: ("kim", 10), 101: ("lou", 10), 102: ("sam", 10),
    103: ("", 10), 104: ("", 10), 105: "your season", 106: "high score table", 107: "timed scores",
    108: "delete", 109: "pick a letter", 110: "ok", 111: "good", 112: "great", 113: "insane",
    125: "place:", 126: "you placed", 128: "1st", 129: "2nd", 130: "3rd", 131: "4th",
    132: "5th", 133: "not in the", 134: "top five", 135: "well done", 242: ("0.00.0", 7),
}
HELP = [
    [136, "up and down pick a row", "5 or fire selects", "star or left key goes back", "",
     "in a race:", "left and right steer", "up stops, down brakes", "5 or fire: boost",
     "press keys in the air", "for jump points", "left soft key: quit", "right soft key: pause"],
    [150, "series: 15 city races", "3 laps against 2 riders", "places pay 100, 50, 25",
     "", "timed: 5 venues", "2 minutes on the clock", "ride and jump for points",
     "beat 1000 and 800", "", "a season pays money", "for the upgrade shop"],
    [164, "version", None, "", "a motorbike racing game", "placeholder art and data"],
]
for first, *lines in HELP:
    for i, line in enumerate(lines):
        if line is not None:
            TEXTS[first + i] = line

# ---------------------------------------------------------------- item lists
# A record is type, flags, text or image id, alignment, style. Type 1 text, 2 image, 3 spacer
# (width, height in the style byte). Flag 0x04: has a rect, 0x80: a selectable row, 0x10: style.
R = 0x04


def sp(h):
    return [3, R, 0, 0, h]


def text(tid, align=1):
    return [1, R, tid, align, 0]


def row(tid):
    return [1, R | 0x80, tid, 1, 0]


def menu(title, rows, top=3):
    recs = [sp(top), text(title)]
    for r in rows:
        recs += [sp(0), row(r)]
    return recs


def help_page(first, count):
    recs = [sp(44)]
    for i in range(count):
        recs += ([sp(3)] if i else []) + [[1, R | 0x10, first + i, 0, 0xD0]]
    return recs


def scores(title, first):
    recs = [sp(3), text(title), sp(0), sp(13)]
    for i in range(5):
        recs += [text(first + i, 0)] + ([sp(18)] if i < 4 else [])
    return recs


LISTS = {
    4701: [[1, R | 0x10, 1, 1, 0x42]] + sum([[sp(0), row(t)] for t in (2, 3, 4, 46, 5, 6)], []),
    4802: menu(7, [11, 12]),
    4835: [sp(3), text(13), sp(8), text(16)],
    4858: [sp(3), text(14), sp(20), text(71)],
    4881: menu(22, [26, 23, 24]),
    4924: menu(15, [26, 23, 24]),
    4967: [sp(8), text(25)],
    5003: menu(27, [53, 54]),
    5036: scores(78, 93),
    5109: scores(107, 98),
    5182: [sp(3), text(69), sp(0), text(103, 0)],
    5205: [sp(3), text(69), sp(0), text(104, 0)],
    5228: [[2, R, 0, 5, 0]],
    5236: [[2, R, 3, 5, 0]],
    5244: [sp(3), text(70)],
    5257: [sp(3), text(76)],
    5270: menu(5, [49, 50, 51], top=2),
    5313: menu(28, [53, 54]),
    5346: help_page(136, 12),
    5654: help_page(150, 11),
    5802: help_page(164, 5),
    6100: menu(48, [68, 6]),
    6133: [sp(3), text(82), sp(20), text(105), sp(8), text(125), sp(20), text(106)],
}
# The about page's second line is the version, text 242.
LISTS[5802][3][2] = 242

# ---------------------------------------------------------------- the track
# A 40 x 40 map of 32-pixel tiles: grass (2), a ring of dirt (1) five tiles wide, and a ramp (3)
# across each of the side straights. Riders go round clockwise.
COLS = ROWS = 40
CHECKPOINTS = [(640, 208), (1072, 208), (1072, 640), (1072, 1072), (640, 1072), (208, 1072),
               (208, 640), (208, 208)]
STARTS = [(400, 208), (368, 176), (368, 240)]
# kind is the object type + 1: 1 the obstacle riders hit, 3 and 9 drawn only.
OBJECTS = [(1, 800, 140), (1, 1100, 420), (1, 500, 1100), (1, 150, 820), (3, 600, 600),
           (9, 700, 450), (3, 450, 800), (9, 820, 780)]


def tile(c, r):
    if 4 <= c <= 35 and 4 <= r <= 35 and not (9 <= c <= 30 and 9 <= r <= 30):
        if r == 19 and (c <= 8 or c >= 31):
            return 3
        return 1
    return 2


def pack(values, bits):
    acc, n, out = 0, 0, bytearray()
    for v in values:
        acc = (acc << bits) | v
        n += bits
        while n >= 8:
            n -= 8
            out.append((acc >> n) & 0xFF)
    if n:
        out.append((acc << (8 - n)) & 0xFF)
    return bytes(out)


def track():
    tiles = bytes([COLS, ROWS]) + pack([tile(c, r) for r in range(ROWS) for c in range(COLS)], 5)
    points = STARTS + CHECKPOINTS
    pts = bytes([len(points)]) + pack([2 * v for p in points for v in p], 12)
    objs = bytes([len(OBJECTS)]) + b"".join(bytes([k]) + pack([2 * x, 2 * y], 12) for k, x, y in OBJECTS)
    head = bytes([1, 1, 1]) + struct.pack(">hhh", 0, len(tiles), len(tiles) + len(pts))
    return head + tiles + pts + objs


# ---------------------------------------------------------------- menu.bin


def menu_bin():
    buf = bytearray(7937)
    pos = 512  # 0 to 511 is the scratch area for item rects (text 0)
    table = [None] * 243
    empty = pos
    pos += 1
    for tid in sorted(TEXTS):
        value = TEXTS[tid]
        if value is None:
            continue
        s, size = value if isinstance(value, tuple) else (value, len(value) + 1)
        buf[pos:pos + len(s)] = s.encode("ascii")
        table[tid] = pos
        pos += size
    assert pos <= 4119, pos
    table[0] = 0
    for tid in range(243):
        struct.pack_into(">H", buf, 4119 + 2 * tid, table[tid] if table[tid] is not None else empty)
    ends = sorted(LISTS)
    for i, off in enumerate(ends):
        recs = LISTS[off]
        data = bytes([len(recs)]) + b"".join(bytes(r) for r in recs)
        limit = ends[i + 1] if i + 1 < len(ends) else 6453
        assert off + len(data) <= limit, (off, len(data))
        buf[off:off + len(data)] = data
    for i, (offset, height, width, colour) in enumerate(FONTS):
        font(buf, offset, height, width, colour, "F%d.png" % i)
    # Level to track table at 7127: one track serves every level. Outlines: ends at 7685, points
    # (x, y, spare) from 7151, x from 0 to 15 and y from 0 to 10.
    outline = bytearray()
    for x, y in CHECKPOINTS:
        outline += bytes([round(x * 15 / 1280), round(y * 10 / 1280), 0])
    for level in range(20):
        start = 2 + 7149 + level * len(outline)
        buf[start:start + len(outline)] = outline
        struct.pack_into(">H", buf, 7685 + 2 * (level + 1), (level + 1) * len(outline))
    return b"\0\0\0\0" + bytes(buf)


def main():
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, "menu.bin"), "wb") as f:
        f.write(menu_bin())
    with open(os.path.join(OUT, "t.bin"), "wb") as f:
        f.write(track())
    midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
    for name in ("Wa.bin", "Wb.bin", "Wc.bin"):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(midi)
    opaque = lambda r, g, b: (r, g, b, 255)
    png("M2.png", 176, 204, opaque(120, 20, 20))
    png("M0.png", 176, 150, opaque(40, 40, 120))
    png("M1.png", 23, 24, CLEAR, [(0, 0, 23, 10, opaque(255, 220, 0)), (0, 14, 23, 10, opaque(255, 220, 0))])
    for i, colour in enumerate([(220, 30, 30), (40, 80, 230), (30, 170, 60)]):
        png("S%d.png" % (i + 1), 96, 96, CLEAR, [(4 + 24 * (f % 4), 4 + 24 * (f // 4), 16, 16, opaque(*colour)) for f in range(16)])
    png("B.png", 96, 32, CLEAR, [(0, 0, 32, 32, opaque(150, 110, 60)), (32, 0, 32, 32, opaque(70, 140, 50)),
                                 (64, 0, 32, 32, opaque(230, 200, 80))])
    png("O1.png", 28, 28, opaque(90, 90, 90))
    png("O3.png", 24, 24, opaque(40, 100, 40))
    png("O9.png", 32, 16, opaque(160, 160, 160))
    png("H0.png", 64, 16, CLEAR, [(16 * f + 4, 4, 8, 8, opaque(255, 255, 0)) for f in range(4)])
    png("M8.png", 10, 10, opaque(255, 120, 0))
    png("X.png", 40, 9, CLEAR, [(10 * f + 2, 2, 6, 5, (200, 180, 140, 200)) for f in range(4)])


if __name__ == "__main__":
    main()
