#!/usr/bin/env python3
"""Writes every data file of the game under assets/abresource/ (the jar resources that
MIDPHelper.h opens): font and label table, item, shop, skill, hero, monster and boss tables,
stage object lists, maps, tile sheets, sprite bundles, scripts, names, UI and battle images and
music. Art is placeholder art: one plain shape in its own colour per picture, and a control that
the code draws no text on carries a short word. Formats are the ones the loaders read
(ResourceLoader, TileMap, ScriptPlayer, GameState, BattleScreen).

Run from anywhere: python3 tools/mkdata.py
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'assets', 'abresource')


def write(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(bytes(data))


def b(*values):
    """Bytes of small numbers, negative ones as two's complement."""
    return bytes(v & 255 for v in values)


def w(v):
    """A 16-bit value as the two script bytes that MathUtils.combineBytes joins."""
    return [(v >> 8) & 255, v & 255]


def utf(s):
    data = s.encode('utf-8')
    return struct.pack('>H', len(data)) + data


# ----------------------------------------------------------------------------------------------
# Pictures: a palette canvas with plain shapes, written as PNG or as the packed .p form
# ----------------------------------------------------------------------------------------------

FONT = {  # 5x7 pixel figures for the digit strips, the placeholder glyphs and the controls' words
    '0': [' ### ', '#   #', '#  ##', '# # #', '##  #', '#   #', ' ### '],
    '1': ['  #  ', ' ##  ', '  #  ', '  #  ', '  #  ', '  #  ', ' ### '],
    '2': [' ### ', '#   #', '    #', '   # ', '  #  ', ' #   ', '#####'],
    '3': ['#####', '   # ', '  #  ', '   # ', '    #', '#   #', ' ### '],
    '4': ['   # ', '  ## ', ' # # ', '#  # ', '#####', '   # ', '   # '],
    '5': ['#####', '#    ', '#### ', '    #', '    #', '#   #', ' ### '],
    '6': ['  ## ', ' #   ', '#    ', '#### ', '#   #', '#   #', ' ### '],
    '7': ['#####', '    #', '   # ', '  #  ', ' #   ', ' #   ', ' #   '],
    '8': [' ### ', '#   #', '#   #', ' ### ', '#   #', '#   #', ' ### '],
    '9': [' ### ', '#   #', '#   #', ' ####', '    #', '   # ', ' ##  '],
    '+': ['     ', '  #  ', '  #  ', '#####', '  #  ', '  #  ', '     '],
    '-': ['     ', '     ', '     ', '#####', '     ', '     ', '     '],
    '/': ['    #', '    #', '   # ', '  #  ', ' #   ', '#    ', '#    '],
    '%': ['##   ', '##  #', '   # ', '  #  ', ' #   ', '#  ##', '   ##'],
    ' ': ['  ', '  ', '  ', '  ', '  ', '  ', '  '],
    # letters for the words on the placeholder controls
    'A': [' ### ', '#   #', '#   #', '#####', '#   #', '#   #', '#   #'],
    'B': ['#### ', '#   #', '#   #', '#### ', '#   #', '#   #', '#### '],
    'C': [' ### ', '#   #', '#    ', '#    ', '#    ', '#   #', ' ### '],
    'D': ['#### ', '#   #', '#   #', '#   #', '#   #', '#   #', '#### '],
    'E': ['#####', '#    ', '#    ', '#### ', '#    ', '#    ', '#####'],
    'F': ['#####', '#    ', '#    ', '#### ', '#    ', '#    ', '#    '],
    'G': [' ### ', '#   #', '#    ', '# ###', '#   #', '#   #', ' ####'],
    'H': ['#   #', '#   #', '#   #', '#####', '#   #', '#   #', '#   #'],
    'I': ['###', ' # ', ' # ', ' # ', ' # ', ' # ', '###'],
    'L': ['#   ', '#   ', '#   ', '#   ', '#   ', '#   ', '####'],
    'M': ['#   #', '## ##', '# # #', '# # #', '#   #', '#   #', '#   #'],
    'N': ['#   #', '##  #', '# # #', '#  ##', '#   #', '#   #', '#   #'],
    'O': [' ### ', '#   #', '#   #', '#   #', '#   #', '#   #', ' ### '],
    'P': ['#### ', '#   #', '#   #', '#### ', '#    ', '#    ', '#    '],
    'Q': [' ### ', '#   #', '#   #', '#   #', '# # #', '#  # ', ' ## #'],
    'R': ['#### ', '#   #', '#   #', '#### ', '# #  ', '#  # ', '#   #'],
    'S': [' ####', '#    ', '#    ', ' ### ', '    #', '    #', '#### '],
    'T': ['#####', '  #  ', '  #  ', '  #  ', '  #  ', '  #  ', '  #  '],
    'U': ['#   #', '#   #', '#   #', '#   #', '#   #', '#   #', ' ### '],
    'V': ['#   #', '#   #', '#   #', '#   #', '#   #', ' # # ', '  #  '],
    'W': ['#   #', '#   #', '#   #', '# # #', '# # #', '## ##', '#   #'],
    'X': ['#   #', '#   #', ' # # ', '  #  ', ' # # ', '#   #', '#   #'],
    'Y': ['#   #', '#   #', ' # # ', '  #  ', '  #  ', '  #  ', '  #  '],
}


class Canvas:
    def __init__(self, width, height):
        self.w = width
        self.h = height
        self.colours = [(0, 0, 0, 0)]  # index 0 is clear
        self.px = [[0] * width for _ in range(height)]

    def ink(self, colour):
        colour = tuple(colour) + (255,) * (4 - len(colour))
        if colour not in self.colours:
            self.colours.append(colour)
        return self.colours.index(colour)

    def rect(self, x, y, rw, rh, colour):
        i = self.ink(colour)
        for yy in range(max(y, 0), min(y + rh, self.h)):
            for xx in range(max(x, 0), min(x + rw, self.w)):
                self.px[yy][xx] = i
        return self

    def disc(self, x, y, rw, rh, colour):
        i = self.ink(colour)
        cx, cy = x + rw / 2.0, y + rh / 2.0
        for yy in range(y, y + rh):
            for xx in range(x, x + rw):
                if ((xx + 0.5 - cx) / (rw / 2.0)) ** 2 + ((yy + 0.5 - cy) / (rh / 2.0)) ** 2 <= 1.0:
                    self.px[yy][xx] = i
        return self

    def tri(self, x, y, rw, rh, colour):
        """A triangle pointing right."""
        i = self.ink(colour)
        for yy in range(rh):
            reach = rw * (1 - abs(yy + 0.5 - rh / 2.0) / (rh / 2.0))
            for xx in range(rw):
                if xx + 0.5 <= reach:
                    self.px[y + yy][x + xx] = i
        return self

    def text(self, x, y, chars, colour, scale=1):
        """Figures side by side, a blank column between them."""
        i = self.ink(colour)
        left = 0
        for ch in chars:
            for row, line in enumerate(FONT[ch]):
                for col, c in enumerate(line):
                    if c == '#':
                        for sy in range(scale):
                            for sx in range(scale):
                                self.px[y + row * scale + sy][x + (left + col) * scale + sx] = i
            left += len(FONT[ch][0]) + 1
        return self

    def word(self, x, y, rw, rh, chars, colour, scale=1):
        """The text centred in the rectangle."""
        tw = (sum(len(FONT[ch][0]) + 1 for ch in chars) - 1) * scale
        assert tw <= rw - 2 and 7 * scale <= rh - 2, chars
        return self.text(x + (rw - tw) // 2, y + (rh - 7 * scale) // 2, chars, colour, scale)

    def png(self):
        def chunk(kind, data):
            return (struct.pack('>I', len(data)) + kind + data
                    + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff))
        raw = b''.join(b'\0' + bytes(row) for row in self.px)
        out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 3, 0, 0, 0))
        out += chunk(b'PLTE', b''.join(bytes(c[:3]) for c in self.colours))
        out += chunk(b'tRNS', bytes(c[3] for c in self.colours))
        return out + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')

    def packed(self):
        """ResourceLoader.loadPackedImage: s32 size-4, s16 w, s16 h, u8 palette count, then the
        PNG from the PLTE data up to (not including) IEND; it rebuilds signature, IHDR and IEND."""
        png = self.png()
        assert png[37:41] == b'PLTE' and png[-8:-4] == b'IEND' and len(self.colours) <= 255
        rest = png[41:-12]
        return struct.pack('>ihhB', len(rest) + 5, self.w, self.h, len(self.colours)) + rest


def image(path, canvas):
    if path.endswith('.png'):
        write(path, canvas.png())
    else:
        write(path + '.p', canvas.packed())


# ----------------------------------------------------------------------------------------------
# Colours: the party, NPCs, walls and floor each have their own
# ----------------------------------------------------------------------------------------------

FLOOR = (70, 150, 70)
PATH = (190, 170, 110)
WALL = (120, 120, 130)
WATER = (40, 70, 170)
DOOR = (150, 90, 40)
SIGN = (230, 210, 60)
VOID = (15, 15, 25)
LEDGE = (150, 120, 70)
CHASM = (70, 30, 100)
HEROES = [(220, 40, 40), (40, 90, 230), (230, 90, 200), (245, 245, 245)]
WHITE = (255, 255, 255)
GOLD = (240, 200, 40)
LIGHT, INK = (236, 233, 177), (47, 19, 46)   # the game's light and dark text colours


# ----------------------------------------------------------------------------------------------
# /d/zk.hy: 12x12 glyphs and the UI label table (labels are their own number, as placeholders)
# ----------------------------------------------------------------------------------------------

def glyph(figure=None, box=False, fill=False, diamond=False):
    rows = [[0] * 12 for _ in range(12)]
    for y in range(12):
        for x in range(12):
            if box and (x in (1, 10) or y in (1, 10)) and 1 <= x <= 10 and 1 <= y <= 10:
                rows[y][x] = 1
            if fill and 3 <= x <= 8 and 3 <= y <= 8:
                rows[y][x] = 1
            if diamond and abs(x - 5.5) + abs(y - 5.5) <= 5:
                rows[y][x] = 1
    if figure:
        for y, line in enumerate(FONT[figure]):
            for x, c in enumerate(line):
                if c == '#':
                    rows[y + 2][x + 3] = 1
    out = bytearray()
    for row in rows:
        bits = sum(v << (15 - x) for x, v in enumerate(row))
        out += struct.pack('>H', bits)
    return out


GLYPH_ITEM, GLYPH_ENEMY = 11, 12   # glyph 0 is a box, 1-10 the figures 0-9


def digits(text):
    return [1 + int(c) for c in text]


def glyph_text(glyphs):
    return struct.pack('>h', len(glyphs)) + b''.join(struct.pack('>h', g) for g in glyphs)


def make_font():
    glyphs = [glyph(box=True)] + [glyph(figure=str(d)) for d in range(10)]
    glyphs += [glyph(fill=True), glyph(diamond=True)]
    data = b''.join(glyphs)
    labels = 200
    out = struct.pack('>i', len(data)) + data + struct.pack('>h', labels)
    for k in range(labels):
        out += glyph_text(digits(str(k)))
    write('/d/zk.hy', out)


# ----------------------------------------------------------------------------------------------
# Tables
# ----------------------------------------------------------------------------------------------

# Items: per category a name (glyph string) and a data row. Equipment rows: owner hero (-1 any),
# level, count, stat, amount, extra-pair count, pairs. Consumables: owner, level, count, effect
# (10 HP %, 11 inner force %, 12 revive), percent.
ITEMS = [
    [[-1, 1, 0, 0, 5, 0],            # 000 wooden sword: anyone, level 1, attack +5
     [0, 5, 0, 0, 12, 1, 6, 3],      # 001 iron sword: hero 0 only, level 5, attack +12, crit +3
     [3, 1, 0, 0, 3, 0]],            # 002 rabbit fang: hero 3 only (never in a battle team)
    [[-1, 1, 0, 1, 5, 0]],           # 100 cloth robe: defence +5
    [[-1, 1, 0, 2, 20, 0]],          # 200 charm: HP +20
    [[-1, 1, 0, 10, 30],             # 300 wound salve: HP 30 %
     [-1, 1, 0, 11, 30],             # 301 breath pill: inner force 30 %
     [-1, 1, 0, 12, 50],             # 302 revival pill: both to 50 %
     [-1, 1, 0, 10, 60], [-1, 1, 0, 11, 60], [-1, 1, 0, 10, 100], [-1, 1, 0, 11, 100],
     [-1, 1, 0, 10, 20],             # 307 (a battle drop)
     [-1, 1, 0, 11, 20]],            # 308 (a battle drop)
    [],                              # category 4: nothing
]

SHOP = [(0, 50), (2, 30), (1, 300), (100, 40), (200, 60), (300, 10), (301, 10), (302, 50), (303, 30)]

HERO_STATS = [[40, 20, 60, 100, 15, 30, 10, 10, 100, 100],
              [36, 24, 56, 100, 15, 27, 10, 10, 100, 100],
              [44, 16, 64, 100, 15, 24, 10, 10, 100, 100]]

SKILL_NAMES = ['剑气', '破风', '斩月', '流星', '天雷', '火球', '冰锥', '雷击', '风刃', '陨石',
               '铁壁', '鼓舞', '疾风', '迷雾', '天佑']
LEARN = [1, 2, 4, 6, 8]

# Enemy columns: 0 attack, 1 defence, 2 HP (boss table: tenths), 4 evade, 5 speed, 6 crit,
# 7 status (-1), 8 height, 9 bundle, 10 divisor, 11 level, 12 skill %, 17 exp, 18 coins,
# 19 drop %, 20 bonus, 21-23 drops.
def enemy(atk, dfn, hp, spd, height, bundle, level=1, skill=0, exp=0, coins=0, drop=0, bonus=0,
          drops=(-1, -1, -1)):
    return [atk, dfn, hp, 0, 5, spd, 5, -1, height, bundle, 1, level, skill, 0, 0, 0, 0,
            exp, coins, drop, bonus] + list(drops)


MONSTERS = [enemy(12, 4, 40, 20, 28, 110), enemy(15, 5, 50, 22, 24, 111)]
BOSSES = [enemy(18, 6, 8, 22, 40, 112, level=3, skill=30, exp=50, coins=100, drop=100, bonus=1,
                drops=(300, -1, -1)),
          enemy(14, 5, 6, 20, 36, 113, level=2, skill=30, exp=30, coins=50, drop=50, bonus=1,
                drops=(301, -1, -1))]


def make_tables():
    out = b''
    for cat, rows in enumerate(ITEMS):
        out += b(len(rows))
        for j in range(len(rows)):
            out += glyph_text([GLYPH_ITEM] + digits('%03d' % (cat * 100 + j)))
        for row in rows:
            out += b(len(row)) + b''.join(struct.pack('>h', v) for v in row)
    write('/d/i.hy', out)

    write('/d/s.hy', b(len(SHOP), 2) + b''.join(struct.pack('>hh', i, p) for i, p in SHOP))

    write('/d/hero.hy', b(len(HERO_STATS), 10)
          + b''.join(struct.pack('>h', v) for row in HERO_STATS for v in row))

    out = b(len(SKILL_NAMES)) + b''.join(utf(n) for n in SKILL_NAMES) + b(13)
    for sid in range(len(SKILL_NAMES)):
        hero, k = divmod(sid, 5)
        # mode, cost, base, effect bundle, effect anim, caster place, caster anim, learn level,
        # status, -, -, effect count, screen effect. Hero 2's skills (10-14) raise a field boost.
        row = [1 if hero < 2 else -1, 40 if sid == 0 else 20 + 10 * k, 20 + 10 * k if hero < 2 else 0,
               105, 0, 0, 4, LEARN[k], -1, 0, 0, 1, -1]
        out += b''.join(struct.pack('>h', v) for v in row)
    write('/d/sk.hy', out)

    out = b(len(BOSSES))
    for _ in BOSSES:   # one variant each: hits one ally with effect bundle 105
        row = [11, 0, 15, 105, 0, 0, 0, 0, -1, 0, 0, 1, -1]
        out += b(1, len(row)) + b''.join(struct.pack('>h', v) for v in row)
    write('/d/b_sk.hy', out)

    for name, rows in (('mon', MONSTERS), ('boss', BOSSES)):
        out = b(len(rows))
        for k in range(len(rows)):
            out += glyph_text([GLYPH_ENEMY] + digits(str(k)))
        out += b(24) + b''.join(struct.pack('>h', v) for row in rows for v in row)
        write('/d/%s.hy' % name, out)


# ----------------------------------------------------------------------------------------------
# /n/<id>.hy + .p: sprite bundles. Table 1 cells {x, y, w, h}; table 2 frames of parts
# {cell, dx, dy, flags} from the anchor (the feet), flags 0x10 body box and 0x20 contact box
# (not drawn); table 3 animations, one frame per tick, stored as runs (Actor.java).
# ----------------------------------------------------------------------------------------------

BODY, BOX = 0x10, 0x20


def bundle(bid, canvas, cells, frames, anims):
    out = b(len(cells)) + b''.join(b(*c) for c in cells)
    out += b(len(frames))
    for parts in frames:
        out += b(len(parts)) + b''.join(b(*p) for p in parts)
    out += b(len(anims))
    for anim in anims:
        assert anim
        runs = []
        for v in anim:
            if runs and runs[-1][1] == v and runs[-1][0] < 127:
                runs[-1][0] += 1
            else:
                runs.append([1, v])
        out += b(2 * len(runs)) + b(*[r[0] for r in runs]) + b(*[r[1] for r in runs])
    write('/n/%d.hy' % bid, out)
    image('/n/%d' % bid, canvas)


def held(frame, ticks, count=16):
    return [[frame] * ticks for _ in range(count)]


def map_sprite(bid, colour, sw, sh, shape='rect', box=(20, 16)):
    """A map figure: stand 0-3 (and any other id) holds frame 0, walk 4-7 bobs a pixel. The body
    box is 12x8 at the feet; the contact box is box=(w, h) around it."""
    canvas = getattr(Canvas(sw, sh), shape)(0, 0, sw, sh, colour)
    bw, bh = box
    cells = [(0, 0, sw, sh), (0, 0, 12, 8), (0, 0, bw, bh)]
    boxes = [(1, -6, -8, BODY), (2, -(bw // 2), -4 - bh // 2, BOX)]
    frames = [[(0, -(sw // 2), -sh, 0)] + boxes, [(0, -(sw // 2), -sh - 1, 0)] + boxes]
    anims = held(0, 8)
    for d in range(4, 8):
        anims[d] = [0] * 4 + [1] * 4
    bundle(bid, canvas, cells, frames, anims)


def battle_sprite(bid, colour, sw, sh, shape='rect'):
    """A fighter: 0 idle, 1 wind-up, 2 attack (contact box for two ticks: one hit a pass),
    3 hurt, 4 cast, 5 evade, 6 down (a lying shape); the rest idle."""
    canvas = Canvas(max(sw, sh), sh + sw // 2)
    getattr(canvas, shape)(0, 0, sw, sh, colour)
    getattr(canvas, shape)(0, sh, sh, sw // 2, colour)
    cells = [(0, 0, sw, sh), (0, sh, sh, sw // 2), (0, 0, 40, 30)]
    stand = (0, -(sw // 2), -sh, 0)
    lean = (0, -(sw // 2) - 4, -sh, 0)
    frames = [[stand], [lean], [lean, (2, -20, -30, BOX)], [(0, -(sw // 2) + 4, -sh, 0)],
              [(1, -(sh // 2), -(sw // 2), 0)]]
    anims = held(0, 8)
    anims[1] = [0] * 3 + [1] * 3
    anims[2] = [1, 1, 2, 2, 1, 1]
    anims[3] = [3] * 6
    anims[4] = [1] * 8
    anims[5] = [3] * 6
    anims[6] = [4] * 8
    bundle(bid, canvas, cells, frames, anims)


def effect_sprite(bid, colour, sw, sh, anchor, ticks, shape='disc', strike=False):
    """One shape; every animation shows it for ticks ticks, with a contact box on ticks 2-3 when
    strike (skill effects deal their hit then)."""
    canvas = getattr(Canvas(sw, sh), shape)(0, 0, sw, sh, colour)
    part = (0, anchor[0], anchor[1], 0)
    frames = [[part], [part, (0, anchor[0], anchor[1], BOX)]]
    anim = [0, 0, 1, 1] + [0] * (ticks - 4) if strike else [0] * ticks
    bundle(bid, canvas, [(0, 0, sw, sh)], frames, [anim] * 16)


# The battle command ring's slots (BattleScreen.menuPositions, menuOrder): their word, their
# cell in /f/ui and bundle 100 (x, width), their colours (selected in /f/ui, dim in bundle 100).
RING_SLOTS = [(-1, -62), (-1, -1), (-34, 0), (0, -32), (35, 0), (0, 32)]
RING_WORDS = ['PAY', 'HIT', 'CAST', 'ITEM', 'BUY', 'FLEE']
RING_CELLS = [(0, 29), (29, 29), (58, 26), (84, 26), (110, 26), (136, 26)]
RING_COLOURS = [((220 - 25 * i, 80 + 25 * i, 60 + 30 * i), (110 - 12 * i, 40 + 12 * i, 30 + 15 * i))
                for i in range(6)]


def make_bundles():
    # Map heroes (party slots 0-3): 8-11 (riding) hold frame 0 like the standing ones.
    for i, bid in enumerate((1, 2, 3, 5)):
        map_sprite(bid, HEROES[i], 14, 24, box=(40, 32))
    map_sprite(7, (250, 150, 30), 14, 24)          # villager
    map_sprite(8, (40, 210, 210), 14, 24)          # elder
    map_sprite(11, (100, 40, 130), 16, 26)         # bandit
    map_sprite(12, (150, 220, 255), 14, 20, 'disc')  # save crystal
    map_sprite(10, (40, 40, 40), 16, 14, 'disc', box=(44, 36))  # roaming monster: wide reach
    # Chest: anim 2 is the open chest (a lower box); pickups have no body.
    canvas = Canvas(20, 22).rect(0, 0, 20, 14, GOLD).rect(0, 14, 20, 8, GOLD)
    cells = [(0, 0, 20, 14), (0, 14, 20, 8), (0, 0, 20, 16)]
    frames = [[(0, -10, -14, 0), (2, -10, -14, BOX)], [(1, -10, -8, 0), (2, -10, -14, BOX)]]
    anims = held(0, 8)
    anims[2] = [1] * 8
    bundle(9, canvas, cells, frames, anims)
    # Balloon (shown at actor - (10, 45)) and marker (at the feet, drawn over the head).
    effect_sprite(4, WHITE, 22, 16, (0, 0), 16)
    effect_sprite(6, (255, 230, 0), 10, 10, (-5, -44), 16)
    # Mount (progress 9): the controlled actor while flying, so it has a body box.
    map_sprite(206, (120, 200, 255), 32, 18, 'disc')
    # Battle: allies 101-103, enemies by table column 9.
    for i in range(3):
        battle_sprite(101 + i, HEROES[i], 24, 36)
    battle_sprite(110, (90, 90, 90), 30, 26, 'disc')     # wolf
    battle_sprite(111, (120, 160, 40), 30, 20, 'disc')   # snake
    battle_sprite(112, (100, 40, 130), 28, 40)           # bandit chief
    battle_sprite(113, (160, 80, 120), 24, 36)           # bandit
    # Command ring: a backdrop and a part a slot with its command's word (frame 1 adds slot 0).
    canvas = Canvas(162, 139).disc(0, 0, 110, 110, (30, 40, 90, 150))
    cells = [(0, 0, 110, 110)]
    for i, (x, size) in enumerate(RING_CELLS):
        canvas.rect(x, 110, size, 29, RING_COLOURS[i][1]).word(x, 110, size, 29, RING_WORDS[i], LIGHT)
        cells.append((x, 110, size, 29))
    parts = [(1 + i, dx - 13, dy - 13, 0) for i, (dx, dy) in enumerate(RING_SLOTS)]
    frames = [[(0, -55, -55, 0)] + parts[1:], [(0, -55, -55, 0)] + parts]
    anims = held(0, 8)
    anims[1] = [1] * 8
    bundle(100, canvas, cells, frames, anims)
    canvas = Canvas(44, 20).disc(0, 4, 12, 12, (255, 240, 60)).disc(12, 4, 12, 12, (80, 255, 80))
    canvas.disc(24, 0, 20, 20, (150, 150, 150))
    frames = [[(0, -6, -6, 0)], [(1, -6, -6, 0)], [(2, -10, -10, 0)]]
    anims = held(0, 6)
    anims[4] = [1] * 6
    anims[5] = [2] * 8
    bundle(104, canvas, [(0, 4, 12, 12), (12, 4, 12, 12), (24, 0, 20, 20)], frames, anims)
    effect_sprite(105, (80, 230, 255), 30, 30, (-15, -30), 8, strike=True)  # skill effect
    effect_sprite(121, (80, 255, 80), 24, 24, (-12, -30), 8)             # item use
    effect_sprite(124, (250, 140, 40), 80, 16, (-40, -8), 12, 'rect')    # field boost banner
    effect_sprite(201, GOLD, 20, 20, (-20, 0), 16, 'rect')              # corner popup
    # Destination select: even animations a small mark, odd ones (the chosen) a large one.
    canvas = Canvas(30, 18).disc(0, 3, 12, 12, WHITE).disc(12, 0, 18, 18, (255, 220, 0))
    frames = [[(0, -6, -6, 0)], [(1, -9, -9, 0)]]
    anims = [[k % 2] * 8 for k in range(16)]
    anims[10] = [0] * 8
    bundle(204, canvas, [(0, 3, 12, 12), (12, 0, 18, 18)], frames, anims)


# ----------------------------------------------------------------------------------------------
# Stages: /w/<p>.hy object list, /m/<p>.hy map (sheets /m/0m.p and /m/0c.p), /s/e<p>.hy script
# ----------------------------------------------------------------------------------------------

SHEET = [FLOOR, WALL, PATH, WATER, DOOR, SIGN, VOID, CHASM, LEDGE]
T_FLOOR, T_WALL, T_PATH, T_WATER, T_DOOR, T_SIGN, T_VOID, T_CHASM, T_LEDGE = range(len(SHEET))
EMPTY = 63          # no tile (top layer everywhere)
FREE, BLOCK, DOWN_EDGE, OUTSIDE = -1, 0, 1, -2   # collision bytes (CollisionResolver)
TALK, PARTY, PICKUP, ROAM = 0x08, 0x10, 0x40, 0x02    # configure flags (Actor.java)
NOBODY = -1         # speaker without a name


class Map:
    def __init__(self, width, height, edge=(T_WALL, BLOCK)):
        self.w, self.h = width, height
        self.base = [[T_FLOOR] * width for _ in range(height)]
        self.tile = [[FREE] * width for _ in range(height)]
        self.fill(0, 0, width - 1, height - 1, *edge)
        self.fill(1, 1, width - 2, height - 2, T_FLOOR, FREE)

    def fill(self, x0, y0, x1, y1, base, value):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                self.base[y][x] = base
                self.tile[y][x] = value
        return self

    def data(self):
        cells = b''.join(b(self.base[y][x], EMPTY) for y in range(self.h) for x in range(self.w))
        return b(self.w, self.h) + cells + b(*[v for row in self.tile for v in row])


class Script:
    """Commands as byte lists; say/choose keep the texts, jump/label resolve command 11."""

    def __init__(self, encounters):
        self.enc, self.cmds, self.texts, self.labels = encounters, [], [], {}

    def add(self, *cmd):
        self.cmds.append(list(cmd))

    def say(self, who, text):
        self.add(2, who, *w(len(self.texts)))
        self.texts.append(text)

    def choose(self, *options):
        self.add(29, len(options), *w(len(self.texts)))
        self.texts.extend(options)

    def jump(self, name):
        self.add(11, name)

    def label(self, name):
        self.labels[name] = len(self.cmds)

    def data(self):
        out = b(len(self.enc), *self.enc) + struct.pack('>i', len(self.cmds))
        for cmd in self.cmds:
            if cmd[0] == 11:   # command 11 sets current, and the command after it runs next
                cmd = [11] + w(self.labels[cmd[1]] - 1)
            out += b(len(cmd), *cmd)
        return out + struct.pack('>i', len(self.texts)) + b''.join(utf(t) for t in self.texts)


def party(x, y):
    """The four hero entries every stage needs (flag 0x10), actor ids 0-3, standing down."""
    return [(bid, x, y, [k, PARTY, 1]) for k, bid in enumerate((1, 2, 3, 5))]


def stage(progress, mp, objects, script):
    ids = {blob[0] for _, _, _, blob in objects}
    for cmd in script.cmds:
        if cmd[0] in (9, 10, 13, 15, 21, 52, 60) or (cmd[0] == 1 and len(cmd) == 3):
            assert cmd[1] in ids, (progress, cmd)
        if cmd[0] in (27, 37):
            assert cmd[2] in ids, (progress, cmd)
        if cmd[0] in (2, 29):
            assert (cmd[2] << 8 | cmd[3]) + (cmd[1] if cmd[0] == 29 else 1) <= len(script.texts)
    for value in {v for row in mp.tile for v in row if v >= 9}:
        assert any(c[0] in (8, 42) and c[1] == value for c in script.cmds), (progress, value)
    out = b(progress, 0, 0, len(objects))
    for kind, x, y, blob in objects:
        out += b(kind) + struct.pack('>hh', x, y) + b(len(blob), *blob)
    write('/w/%d.hy' % progress, out)
    write('/m/%d.hy' % progress, mp.data())
    write('/s/e%d.hy' % progress, script.data())


def make_stages():
    sheet = Canvas(16 * len(SHEET), 16)
    for i, colour in enumerate(SHEET):
        sheet.rect(16 * i, 0, 16, 16, colour)
    image('/m/0m', sheet)
    image('/m/0c', Canvas(16, 16))     # top layer: one clear tile

    # Stage 0, the village (30x36). The party starts at (240, 400). Door north (tile 10) to
    # stage 7; signpost east (tile 11) opens destination select; a one-way ledge; a pond. Doors
    # are two tiles wide: the collision code fires only the tile under one column of the body.
    mp = Map(30, 36)
    mp.fill(15, 1, 15, 25, T_PATH, FREE)
    mp.fill(4, 4, 9, 8, T_WALL, BLOCK)
    mp.fill(18, 22, 23, 25, T_WATER, BLOCK)
    mp.fill(2, 16, 8, 16, T_LEDGE, DOWN_EDGE)
    mp.fill(14, 0, 15, 0, T_DOOR, 10)
    mp.fill(29, 12, 29, 13, T_SIGN, 11)
    objects = party(240, 400) + [
        (7, 144, 320, [20, TALK, 1, 0, 20]),                 # villager, talk 20
        (9, 400, 320, [21, PICKUP, 0, 1, 21]),               # chest, block/flag 21
        (12, 112, 400, [22, TALK, 0, 0, 22]),                # save crystal, talk 22
        (10, 368, 480, [23, ROAM, 5, 0, 0, 0, 1, 3]),        # roaming monster, level 1
    ]
    s = Script([0])
    s.add(0, 1, 0)                                  # opening event (chapter 0)
    s.add(12, *w(240), *w(400), 0, 1, 0)
    s.add(6, 10)
    s.say(0, '今天天气真好。')
    s.say(5, '宗正，村长在北边山路上等你。')
    s.say(0, '好，我这就去。')
    s.add(7, 1)
    s.add(0, 0)
    s.add(3, 20, -1)                                # villager
    s.say(5, '出了村往北走就是山路。')
    s.add(4)
    s.add(3, 21, -1)                                # chest: opens, gives the iron sword
    s.add(9, 21, 2)
    s.add(5, 0, 0, 1, 1)
    s.add(36, 21, 0)
    s.add(4)
    s.add(3, 22, -1)                                # save point
    s.say(NOBODY, '在这里可以存档。')
    s.add(32)
    s.add(37, 21, 21, *w(400), *w(320), 2)          # an opened chest stays open
    s.add(8, 10, 7, 0, *w(248), *w(592), 0)         # north door -> stage 7
    s.add(42, 11, 0, 0, 1, -1, 1)                   # signpost: destinations 0 and 1
    stage(0, mp, objects, s)

    # Stage 7, the mountain road (30x40): the elder's event at chapter 1, the bandits (scripted
    # battle), door south (10) to stage 0 and north (12, chapter 3) to stage 9.
    mp = Map(30, 40)
    mp.fill(15, 1, 15, 38, T_PATH, FREE)
    mp.fill(3, 10, 7, 14, T_WALL, BLOCK)
    mp.fill(22, 20, 26, 24, T_WALL, BLOCK)
    mp.fill(14, 0, 15, 0, T_DOOR, 12)
    mp.fill(14, 39, 15, 39, T_DOOR, 10)
    objects = party(248, 592) + [
        (8, 240, 400, [30, TALK, 1, 0, 30]),                 # elder
        (11, 248, 96, [31, TALK, 1, 0, 31]),                 # bandit, talk 31
    ]
    s = Script([0, 1])
    s.add(0, 1, 1)                                  # the elder's event (chapter 1)
    s.add(16, *w(240), *w(560), 0, 0, 0)
    s.add(10, 2, *w(264), *w(560), 0, 0, 1)         # Shiyu beside the leader
    s.add(6, 5)
    s.add(1, 30, 4)
    s.add(13, 30, 0)
    s.say(4, '宗正，你来了。')
    s.add(10, 30, *w(240), *w(480), 5, 2, 1)
    s.add(9, 30, 1)
    s.add(12, *w(240), *w(512), 2, 0, 0)
    s.add(21, 30, 1)
    s.say(4, '山上来了一伙强盗。')
    s.choose('我去赶走他们。', '让我想想。')
    s.add(31, 0, 3)
    s.add(36, 5, 0)
    s.say(0, '交给我吧！')
    s.jump('asked')
    s.say(0, '让我想想。')
    s.label('asked')
    s.add(24, 3, 0)
    s.add(30, 5, 1)                                 # flag 5 set: the next line is skipped
    s.say(4, '想好了就上山吧。')
    s.say(4, '这些东西你带上。')
    s.add(5, 0, 3, 0, 2)
    s.add(5, 1, *w(200))
    s.add(5, 2, *w(50))
    s.add(50, -1)                                   # treasures 0 and 3
    s.add(50, -4)
    s.say(2, '我先去前面探探路。')
    s.add(18, -3, 1)
    s.add(35, 4, 3)
    s.say(4, '什么声音？')
    s.add(41, 96, 0, 0)                            # a dark red fade
    s.add(40, 0, 100, 20)
    s.add(6, 8)
    s.add(15, 30)
    s.add(40, 100, 0, 20)
    s.add(6, 5)
    s.add(17, -3)
    s.say(2, '我回来了，村长上山去了！')
    s.add(54, 1, 5)
    s.add(7, 2)
    s.add(0, 0)
    s.add(54, 2, 0)                                 # the countdown's end
    s.say(0, '快追上去！')
    s.add(0, 0)
    s.add(3, 30, -1)                                # elder
    s.say(4, '路上小心。')
    s.add(4)
    s.add(3, 31, -1)                                # bandit: scripted battle
    s.say(6, '此路是我开！')
    s.say(0, '看剑！')
    s.add(0, 2, 2, 0, 1, 0)                         # boss rows 0 and 1
    s.say(0, '大家上！')                              # said over the battle
    s.add(39)                                       # waits for the victory
    s.say(6, '好汉饶命！')
    s.add(15, 31)
    s.add(36, 31, 0)
    s.add(7, 3)
    s.add(4)
    s.add(37, 31, 31)                               # beaten bandits stay away
    s.add(27, 2, 30)                                # the elder is gone from chapter 2
    s.add(8, 12, 9, 3, *w(176), *w(1968), 0)        # north door -> stage 9 from chapter 3
    s.say(0, '强盗挡住了去路。')
    s.add(4)
    s.add(8, 10, 0, 0, *w(248), *w(40), 1)          # south door -> stage 0
    stage(7, mp, objects, s)

    # Stage 8 (24x30), reached by destination select at (227, 427); door south back to stage 0.
    # A villager (talk 40) keeps the story gate (command 99): paid, the line after the fallback.
    mp = Map(24, 30)
    mp.fill(4, 6, 9, 10, T_WATER, BLOCK)
    mp.fill(13, 29, 14, 29, T_DOOR, 10)
    s = Script([1])
    s.add(0, 0)
    s.add(8, 10, 0, 0, *w(248), *w(40), 1)
    s.add(3, 40, -1)                                # gatekeeper
    s.say(5, '再往前走要先开通。')
    s.add(99, 1)
    s.add(4)                                        # the fallback: not paid, the talk ends
    s.say(5, '已开通，请过。')
    s.add(4)
    stage(8, mp, party(227, 427) + [(7, 227, 320, [40, TALK, 1, 0, 40])], s)

    # Stage 16 (20x40), the signpost's third destination, reached at (135, 595); door south back
    # to stage 0.
    mp = Map(20, 40)
    mp.fill(8, 39, 9, 39, T_DOOR, 10)
    s = Script([1])
    s.add(0, 0)
    s.add(8, 10, 0, 0, *w(248), *w(40), 1)
    stage(16, mp, party(135, 595), s)

    # Stage 9 (24x127), the chasm: the mount waits at (210, 2019). Rows 105-117 are chasm (0):
    # on foot they run event 100, the mount flies over them and cannot land there. The door
    # (13) above the far side leads back to stage 7 once the party has landed.
    mp = Map(24, 127, edge=(T_VOID, OUTSIDE))
    mp.fill(1, 0, 22, 95, T_VOID, OUTSIDE)
    mp.fill(10, 95, 11, 95, T_DOOR, 13)
    mp.fill(1, 105, 22, 117, T_CHASM, BLOCK)
    mp.fill(1, 126, 22, 126, T_FLOOR, FREE)
    s = Script([1])
    s.add(0, 1, -1)
    s.say(0, '前面是深渊，走不过去。')
    s.say(1, '骑上飞骑飞过去吧！')
    s.add(25)
    s.add(0, 0)
    s.add(14, 100)                                  # walked into the chasm
    s.say(0, '不行，会掉下去的。')
    s.add(0, 0)
    s.add(8, 13, 7, 99, *w(248), *w(40), 1)         # door: land first, then back to stage 7
    s.add(26)
    s.say(0, '回山路去吧。')
    s.add(8, 14, 7, 0, *w(248), *w(40), 1)
    stage(9, mp, party(176, 1968), s)


# ----------------------------------------------------------------------------------------------
# /s/n.hy names, chapter pairs (title, quest) and other strings; music; UI and battle pictures
# ----------------------------------------------------------------------------------------------

NAMES = ['宗正', '元羿青', '诗雨', '丢丢兔', '村长', '村民', '强盗']   # speaker ids 0-6
CHAPTERS = ['序章', '和村民说说话。', '第一章 山路', '去北边的山路见村长。',
            '第二章 强盗', '赶走山路上的强盗。', '第三章 深渊', '骑上飞骑，飞过深渊。']
MISC = ['存档点', '宝箱', '飞骑', '深渊']


def make_strings():
    out = b''
    for group in (NAMES, CHAPTERS, MISC):
        out += b(len(group)) + b''.join(utf(t) for t in group)
    write('/s/n.hy', out)


def make_music():
    """/u/<track>.hy: s32 length and a one-track MIDI file of a few notes, looped by the game."""
    for track, notes in enumerate(([60, 64, 67, 72], [62, 65, 69, 65], [57, 60, 64, 60])):
        events = b''.join(b(0, 0x90, n, 80, 0x60, 0x80, n, 64) for n in notes) + b(0, 0xFF, 0x2F, 0)
        midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(events)) + events
        write('/u/%d.hy' % track, struct.pack('>i', len(midi)) + midi)


def strip(width, height, cell, colour, scale, symbols=()):
    """A digit strip: 0-9 in cells cell wide, then each (x, char) symbol."""
    c = Canvas(width, height)
    ox, oy = (cell - 5 * scale) // 2, (height - 7 * scale) // 2
    for d in range(10):
        c.text(d * cell + ox, oy, str(d), colour, scale)
    for x, ch in symbols:
        c.text(x + ox, oy, ch, colour, scale)
    return c


def make_pictures():
    # Boot: soft keys, cursor, frame corner, frame tiles, arrow and compare icons, coin, digits.
    image('/u/y', Canvas(40, 20).rect(0, 0, 40, 20, (60, 170, 60)).word(0, 0, 40, 20, 'YES', WHITE, 2))
    image('/u/n', Canvas(40, 20).rect(0, 0, 40, 20, (190, 60, 60)).word(0, 0, 40, 20, 'NO', WHITE, 2))
    image('/u/c', Canvas(18, 16).tri(0, 0, 18, 16, WHITE))
    image('/u/d', Canvas(8, 8).rect(0, 0, 8, 8, GOLD))
    image('/u/e', Canvas(48, 16).rect(0, 0, 16, 16, GOLD).rect(16, 0, 16, 4, GOLD).rect(32, 0, 4, 16, GOLD))
    image('/u/a', Canvas(47, 11).tri(0, 0, 14, 11, WHITE).rect(14, 0, 11, 11, (80, 220, 80))
          .rect(25, 0, 11, 11, (220, 70, 70)).rect(36, 0, 11, 11, (160, 160, 160)))
    image('/u/mon', Canvas(16, 16).disc(0, 0, 16, 16, GOLD))
    image('/u/n2', strip(98, 9, 7, WHITE, 1, [(70, '/'), (77, '+'), (84, '-'), (91, '%')]))
    image('/f/n1', strip(143, 18, 13, (255, 240, 200), 2, [(130, '-')]))
    tabs = Canvas(70, 125)           # menu tabs, unselected and selected: what each shows
    for i, word in enumerate(['STAT', 'EQUIP', 'ITEM', 'QUEST', 'RELIC']):
        tabs.rect(0, 25 * i, 33, 20, (70 + 30 * i, 60, 120)).word(0, 25 * i, 33, 20, word, LIGHT)
        tabs.rect(35, 25 * i, 35, 22, (140 + 20 * i, 120, 220)).word(35, 25 * i, 35, 22, word, INK)
    image('/u/1.png', tabs)
    image('/u/2.png', Canvas(28, 13).rect(0, 0, 14, 13, (90, 90, 140)).rect(14, 0, 14, 13, (170, 170, 240)))
    rows = Canvas(188, 225)          # system menu rows by action code (2-4 are not shown)
    words = {0: 'EXP X5', 1: 'SHOP', 5: 'SAVE', 6: 'VOLUME', 7: 'HELP', 8: 'QUIT'}
    for code in range(9):
        rows.rect(0, 25 * code, 91, 23, (60, 60, 110)).rect(94, 25 * code, 94, 25, (120, 120, 210))
        if code in words:
            rows.word(0, 25 * code, 91, 23, words[code], LIGHT, 2).word(94, 25 * code, 94, 25, words[code], INK, 2)
    image('/u/3.png', rows)
    shop = Canvas(82, 105)           # shop tabs: four kinds to buy, then selling
    for i, word in enumerate(['WEAPON', 'ARMOR', 'CHARM', 'MEDS', 'SELL']):
        shop.rect(0, 21 * i, 40, 19, (110, 70, 40 + 30 * i)).word(0, 21 * i, 40, 19, word, LIGHT)
        shop.rect(40, 21 * i, 42, 21, (200, 150, 60 + 30 * i)).word(40, 21 * i, 42, 21, word, INK)
    image('/u/4.png', shop)
    # Title art, the title's side arrows, the destination map.
    image('/u/title', Canvas(360, 480).rect(0, 0, 360, 480, (20, 30, 70)))
    image('/u/s', Canvas(30, 32).tri(0, 0, 30, 32, GOLD))
    image('/u/w', Canvas(300, 300).rect(0, 0, 300, 300, (200, 180, 120)))
    # Menu: item icons (16x16, six a row) and treasure cells (25x25, column state, row type).
    icons = Canvas(96, 16)
    for i in range(6):
        icons.disc(16 * i + 2, 2, 12, 12, (80 + 30 * i, 200 - 20 * i, 120))
    image('/u/p', icons)
    cells = Canvas(75, 100)
    for state in range(3):
        for kind in range(4):
            cells.rect(25 * state + 2, 25 * kind + 2, 21, 21, (90 + 50 * kind, 200 - 60 * state, 60 + 40 * kind))
    image('/u/t', cells)
    # Battle: header, command icons, gauge icons, labels, digits, gauge frame, side icons,
    # portraits.
    image('/f/2m', Canvas(360, 24).rect(0, 0, 360, 24, (70, 50, 30)))
    ui = Canvas(162, 29)             # the selected ring slot, over its part in bundle 100
    for i, (x, size) in enumerate(RING_CELLS):
        ui.rect(x, 0, size, 29, RING_COLOURS[i][0]).word(x, 0, size, 29, RING_WORDS[i], INK)
    image('/f/ui', ui)
    for i in range(4):
        image('/f/bh%d' % i, Canvas(12, 14).tri(0, 0, 12, 14, HEROES[i] if i < 3 else (40, 40, 40)))
    image('/f/n0', Canvas(40, 44).rect(0, 0, 40, 22, (160, 160, 160)).rect(0, 22, 40, 22, (255, 140, 0)))
    image('/f/n2', strip(98, 9, 7, WHITE, 1, [(70, '/'), (77, '+'), (84, '-'), (91, '%')]))
    image('/f/n3', strip(176, 22, 16, (255, 140, 0), 3, [(160, '-')]))
    image('/f/n4', strip(143, 18, 13, (80, 255, 80), 2, [(130, '+')]))
    image('/f/r', Canvas(120, 10).rect(0, 0, 120, 10, (90, 70, 40)))
    side = Canvas(48, 47)
    for i in range(3):
        side.rect(16 * i + 2, 0, 12, 47, HEROES[i])
    image('/f/n', side)
    for i in range(3):
        image('/f/h%d' % i, Canvas(60, 45).rect(0, 0, 60, 45, HEROES[i]))
        image('/f/ah%d' % i, Canvas(60, 45).disc(0, 0, 60, 45, HEROES[i]))


if __name__ == '__main__':
    make_font()
    make_tables()
    make_bundles()
    make_stages()
    make_strings()
    make_music()
    make_pictures()
