#!/usr/bin/env python3
"""Writes the placeholder maps (/map/*.map + tiles.png) and sprites (/action/*.p PNG + *.an)
into src/main/resources. Formats: see Battle.java (.map) and Sprite.java (.an)."""
import os, struct, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def png(path, w, h, px):
    """px: list of rows of (r,g,b,a)."""
    raw = b"".join(b"\0" + bytes(c for p in row for c in p) for row in px)
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "wb").write(data)


class Canvas:
    def __init__(s, w, h):
        s.w, s.h = w, h
        s.px = [[(0, 0, 0, 0)] * w for _ in range(h)]

    def box(s, x, y, w, h, c, border=True):
        dark = tuple(v * 3 // 5 for v in c[:3]) + (255,)
        for j in range(y, y + h):
            for i in range(x, x + w):
                edge = border and (i in (x, x + w - 1) or j in (y, y + h - 1))
                s.px[j][i] = dark if edge else tuple(c[:3]) + (c[3] if len(c) > 3 else 255,)

    def save(s, path):
        png(path, s.w, s.h, s.px)


# ---------------------------------------------------------------- tiles and maps
TW = 16
TILES = {1: (60, 160, 60), 2: (190, 160, 100), 3: (128, 128, 128), 4: (50, 90, 200),
         5: (170, 120, 70), 6: (100, 60, 30), 7: (170, 40, 40), 8: (20, 90, 30),
         10: (150, 130, 110), 11: (90, 55, 30)}
# char: (background, foreground, walkable)
LEGEND = {".": (1, 0, 1), ",": (2, 0, 1), "_": (5, 0, 1), "D": (6, 0, 1), "~": (4, 0, 0),
          "T": (8, 0, 0), "#": (10, 0, 0), "R": (10, 7, 0), "X": (11, 0, 0)}

VILLAGE = """
TTTTTTTTTTTTTTTTTTTTTTTT
T......................T
T.......RRRRRRRR.......T
T.......########.......T
T.......########.......T
T.......########.......T
T.......###DD###.......T
T.......###DD###.......T
T..........,,..........T
T..........,,..........T
T..........,,..........T
T..........,,..........T
T..........,,..........T
T.~~~~~....,,..........T
T.~~~~~....,,..........T
T.~~~~~....,,..........T
T.~~~~~....,,..........T
T..........,,..........T
T..........,,..........T
T..........,,..........T
T..........,,..........T
T..........,,..........T
T......................T
TTTTTTTTTTTTTTTTTTTTTTTT
"""
HOUSE = """
##############
##############
#____________#
#____________#
#__XX________#
#__XX________#
#____________#
#____________#
#____________#
#____________#
#____________#
######DD######
"""


def write_map(name, text):
    rows = text.strip().split("\n")
    cells = [LEGEND[ch] for r in rows for ch in r]
    assert all(len(r) == len(rows[0]) for r in rows)
    out = struct.pack(">H", len("/map/tiles.png")) + b"/map/tiles.png"
    out += struct.pack(">bbhh", TW, TW, len(rows[0]), len(rows))
    for k in range(3):
        out += bytes(c[k] for c in cells)
    open(os.path.join(RES, "map", name + ".map"), "wb").write(out)


# ---------------------------------------------------------------- sprites
def sprite(name, size, frames, anims, colour, anchor="bottom"):
    """frames: list of (colour or None, mark) drawn side by side; anims: (loop, [frames], [hits])."""
    w, h = size
    c = Canvas(w * len(frames), h)
    for i, (col, mark) in enumerate(frames):
        c.box(i * w, 0, w, h, col or colour)
        if mark:
            mx, my, mw, mh = mark
            c.box(i * w + mx, my, mw, mh, (255, 255, 255), False)
    c.save(os.path.join(RES, "action", name + ".p"))
    ox, oy = {"bottom": (-(w // 2), -h), "centre": (-(w // 2), -(h // 2)), "left": (0, -h)}[anchor]
    out = struct.pack(">h", len(frames))
    for i in range(len(frames)):
        out += struct.pack(">hhhhhh", i * w, 0, w, h, ox, oy)
    out += struct.pack(">h", len(anims))
    for loop, idx, hits in anims:
        out += struct.pack(">?h", loop, len(idx)) + struct.pack(">%dh" % len(idx), *idx)
        out += struct.pack(">h", len(hits)) + struct.pack(">%dh" % len(hits), *hits)
    open(os.path.join(RES, "action", name + ".an"), "wb").write(out)


def walker(name, w, h, colour):
    """Anims d = idle facing d, d + 4 = walk facing d (0 up, 1 down, 2 left, 3 right)."""
    s = 6
    face = [(w // 2 - 3, 2, 6, 3), (w // 2 - 3, h // 3, 6, 6), (1, h // 3, 5, 6), (w - 6, h // 3, 5, 6)]
    frames = []
    for d in range(4):
        fx, fy, fw, fh = face[d]
        frames += [(None, face[d]), (None, (fx, fy + 2, fw, fh)), (None, (fx, max(0, fy - 1), fw, fh))]
    anims = [(True, [d * 3], []) for d in range(4)] + [(True, [d * 3 + 1, d * 3 + 2], []) for d in range(4)]
    sprite(name, (w, h), frames, anims, colour)


def main():
    os.makedirs(os.path.join(RES, "map"), exist_ok=True)
    t = Canvas(8 * TW, 2 * TW)
    for k, col in TILES.items():
        t.box(k % 8 * TW, k // 8 * TW, TW, TW, col)
    t.save(os.path.join(RES, "map", "tiles.png"))
    write_map("village", VILLAGE)
    write_map("house", HOUSE)

    walker("hero", 24, 32, (40, 80, 200))
    walker("npc01", 24, 32, (40, 160, 90))
    walker("monster01", 24, 24, (190, 50, 50))
    # chest: 0-3 and 5-7 closed, 4 open
    sprite("box", (24, 20), [(None, (4, 6, 16, 3)), ((220, 180, 60), (4, 2, 16, 3))],
           [(True, [0], [])] * 4 + [(True, [1], [])] + [(True, [0], [])] * 3, (140, 90, 40))
    # emotes 0 "!", 1 "...", 2 "?", 3 talk marker, 4 spawn puff (one-shot)
    sprite("npc_bq", (12, 12),
           [((250, 220, 0), (5, 2, 2, 6)), ((230, 230, 230), (2, 5, 8, 2)), ((100, 200, 250), (4, 2, 4, 5)),
            ((250, 160, 0), (4, 4, 4, 4)), ((250, 200, 0), (4, 6, 4, 4)),
            ((200, 200, 200), (5, 5, 2, 2)), ((170, 170, 170), (3, 3, 6, 6)), ((140, 140, 140), (1, 1, 10, 10))],
           [(True, [0], []), (True, [1], []), (True, [2], []), (True, [3, 4], []), (False, [5, 6, 7], [])],
           (0, 0, 0), "left")
    sprite("keypress", (10, 8), [((250, 220, 0), (3, 2, 4, 3)), ((250, 160, 0), (3, 3, 4, 3))],
           [(True, [0, 1], [])], (0, 0, 0))
    sprite("zhibiao", (16, 16), [((250, 60, 60), (6, 4, 4, 8))], [(True, [0], [])], (0, 0, 0))
    sprite("guangxiao", (30, 24), [((255, 240, 150), None), ((255, 220, 100), None), ((255, 200, 60), None)],
           [(True, [0, 1, 2, 1], [])], (0, 0, 0), "centre")
    sprite("dart", (16, 16), [((255, 255, 200), (6, 6, 4, 4)), ((255, 230, 120), (4, 4, 8, 8)),
                              ((255, 180, 60), (2, 2, 12, 12))], [(False, [0, 1, 2], [])], (0, 0, 0), "centre")
    sprite("e_shanbi", (24, 12), [((120, 230, 250), (4 + 4 * i, 4, 4, 4)) for i in range(4)],
           [(False, [0, 1, 2, 3], [])], (0, 0, 0), "centre")
    # battle unit: 0 idle, 1 walk out, 2 walk back, 3 strike (hit on position 2), 4 cast, 5 hurt, 6 dying
    F = [((60, 90, 200), (20, 8, 8, 6)), ((60, 90, 200), (20, 9, 8, 6)),
         ((60, 120, 220), (20, 8, 8, 6)), ((60, 120, 220), (20, 12, 8, 6)),
         ((200, 160, 40), (20, 8, 8, 6)), ((220, 180, 40), (24, 14, 8, 4)), ((240, 200, 40), (26, 16, 6, 4)),
         ((200, 160, 40), (22, 14, 8, 4)),
         ((150, 60, 200), (12, 2, 8, 4)), ((170, 80, 220), (12, 0, 8, 4)),
         ((230, 60, 60), (4, 8, 8, 6)),
         ((120, 120, 120), (20, 16, 8, 6)), ((90, 90, 90), (20, 24, 8, 6)), ((60, 60, 60), (4, 32, 24, 6))]
    sprite("hero_f", (32, 40), F,
           [(True, [0, 1], []), (True, [2, 3], []), (True, [3, 2], []), (False, [4, 5, 6, 7], [2]),
            (True, [8, 9], []), (False, [10, 10, 10], []), (False, [11, 12, 13], [])], (0, 0, 0))
    sprite("skill01", (40, 40), [((250, 250 - 30 * i, 100 + 20 * i), (16 - 3 * i, 16 - 3 * i, 8 + 6 * i, 8 + 6 * i))
                                 for i in range(6)],
           [(False, [0, 1, 2, 3, 4, 5], [3])], (0, 0, 0))
    sprite("face01", (64, 80), [((230, 190, 150), (18, 30, 28, 6)), ((240, 200, 160), (18, 34, 28, 10))],
           [(True, [0], []), (True, [1], [])], (0, 0, 0))


if __name__ == "__main__":
    main()
