#!/usr/bin/env python3
"""Writes the game's binary data into src/main/resources: the maps (/resmap<N>.bin, in the form
SaveManager.loadMap reads) and the placeholder tile image (/tile0.png). Run it from the project's root."""
import struct
import zlib

OUT = 'src/main/resources/'

# a cell: tile image (bits 0-7, 1-based into the map's tile table), terrain animation (8-11),
# sprite (12-17, 1-based into sprite list 1), script section (18-23), wall (24)
HEADER = bytes([0, 0, 8, 12, 18, 24, 16, 0, 16, 0, 16, 16])
MASKS = [0xFF, 0xF, 0x3F, 0x3F, 0x1]
GRASS, WALL, PATH, WATER = 1, 2, 3, 4
CHEST = 5
TILE_FRAMES = [0, 0, 1, 0, 2, 0, 3, 0, 7, 0]  # frame of each tile image, in pairs


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def strings(a):
    return struct.pack('>h', len(a)) + b''.join(utf(s) for s in a)


def ints(a, prefix=True):
    return (struct.pack('>h', len(a)) if prefix else b'') + b''.join(struct.pack('>i', v) for v in a)


def cmd(trigger, kind, args, target=0, second=0):
    v = trigger << 28 | second << 27 | target << 24 | kind << 20 | args
    return v - (1 << 32) if v >= 1 << 31 else v


def spawn(actor, action, face, target=0):
    """Command 5 on the spawn trigger: the actor shows, facing `face`; action 0 lets it wander."""
    return cmd(1, 5, actor << 14 | action << 8 | face, target)


def warp(area, x, y, face):
    """Command 1 on the bump trigger: to map `area`, cell (x, y)."""
    return cmd(4, 1, area << 14 | x << 8 | y << 2 | face)


def say(trigger, text, mode, face=0, target=0):
    """Command 0: the section's string `text` as dialogue (mode 1 speech, 2 centred, 3 black screen)."""
    return cmd(trigger, 0, text << 14 | mode << 10 | face, target)


def flag(trigger, map_id, section, value, target=0):
    """Command 3: the state of a section of a map."""
    return cmd(trigger, 3, map_id << 12 | section << 4 | value, target)


def give(trigger, id, delta, kind, target=0):
    """Command 6: kind 4-7 an item, 8 experience (x10), 9 money (x10), else equipment."""
    return cmd(trigger, 6, id << 12 | (delta + 100) << 4 | kind, target)


def misc(trigger, op, arg, a=0, b=0):
    """Command 4: op 2 shake (a frames); op 6: arg 0/1 letterbox on/off, 2 wait a*10, 3 flash, 4 rain."""
    return cmd(trigger, 4, op << 17 | arg << 12 | a << 6 | b)


def misc2(trigger, op, arg=0, value=0, flag_=0):
    """Command 10: op 3 curtain (arg 0 close, 1 open), op 4 notice (string `value`), op 5 rewards."""
    return cmd(trigger, 10, op << 16 | arg << 11 | value << 3 | flag_)


def ask(trigger, text, target=0):
    """Command 11: a yes/no question; yes runs trigger 9, no trigger 10."""
    return cmd(trigger, 11, text << 15, target)


def actor(trigger, action, who, a=0, b=0):
    """Command 9: action 0 walk actor `who` to cell (a, b), 1 wait for the walks."""
    return cmd(trigger, 9, action << 17 | who << 12 | a << 6 | b)


def place(trigger, op, who, a=0, b=0):
    """Command 13: op 0 on an actor: a is 0 to let it wander, 1 not; b its speed (0: 2)."""
    return cmd(trigger, 13, op << 18 | who << 12 | a << 6 | b)


def battle(layout, section):
    """Command 14 mode 0 on the bump trigger: a battle with map 0's layout; the section is gone after it."""
    return cmd(4, 14, section << 9 | layout)


def write_map(n, name, cells, sections, map_strings=(), sprites=(0, 1, 2), map_script=(), encounters=0):
    """encounters: the map's encounter group (header byte 0), 0 for none."""
    rows, cols = len(cells), len(cells[0])
    out = utf(name)
    out += struct.pack('>h', 1) + struct.pack('>h', 0)          # tile images to load: 0
    out += strings(list(map_strings)) + ints(list(map_script))    # the map's own strings and script
    out += bytes([encounters]) + HEADER[1:] + ints(MASKS, False)
    out += struct.pack('>h', len(TILE_FRAMES) // 2) + b''.join(struct.pack('>h', v) for v in TILE_FRAMES)
    out += struct.pack('>h', 0)                                   # sprite list 0: terrain animations
    out += struct.pack('>h', len(sprites)) + bytes(sprites)      # sprite list 1: [0] is the hero's
    out += struct.pack('>h', len(sections))
    for section in sections:
        script, texts = section if isinstance(section, tuple) else (section, [])
        out += strings(texts) + ints(script)
    out += bytes([cols, rows])
    for row in cells:
        out += ints(row, False)
    open(OUT + 'resmap%d.bin' % n, 'wb').write(out)


def room(cols, rows, fill=GRASS):
    cells = [[fill] * cols for _ in range(rows)]
    for y in range(rows):
        for x in range(cols):
            if x in (0, cols - 1) or y in (0, rows - 1):
                cells[y][x] = WALL | 1 << 24
    return cells


def put(cells, x, y, sprite=0, section=0):
    cells[y][x] |= sprite << 12 | section << 18


# map 1, the meadow: a pond, a wandering cat, the elder, a chest, the sage's question,
# the wizard's effects, the mole's walk, the slime and the dragon, the cups and the dice,
# and the way east to the village
meadow = room(30, 30)
for y in range(9, 13):
    for x in range(12, 18):
        meadow[y][x] = WATER | 1 << 24
for x in range(1, 29):
    meadow[15][x] = PATH if meadow[15][x] == GRASS else meadow[15][x]
meadow[5][8] = CHEST | 1 << 24
put(meadow, 20, 5, 2, 1)
put(meadow, 28, 15, 3, 2)
put(meadow, 5, 8, 2, 3)
put(meadow, 8, 5, 0, 4)
put(meadow, 3, 3, 2, 5)
put(meadow, 10, 2, 2, 6)
put(meadow, 3, 11, 2, 7)
put(meadow, 7, 8, 2, 8)
put(meadow, 9, 8, 2, 9)
put(meadow, 1, 7, 2, 10)
put(meadow, 7, 3, 2, 11)
put(meadow, 10, 6, 2, 12)
put(meadow, 10, 4, 2, 13)
write_map(1, 'Meadow', meadow, [
    [spawn(2, 0, 0)],
    [spawn(0, 1, 0), warp(2, 2, 8, 1)],
    ([spawn(3, 1, 2),
      say(4, 0, 1, target=1), give(4, 1, 1, 0, target=1), flag(4, 1, 3, 2, target=1),
      say(4, 1, 1, target=2)],
     ['@0002$03Elder:Welcome, young cat.\n@0002Elder:The meadow is yours to roam.',
      '@0002Elder:Go east, the village waits.']),
    ([give(5, 1, 1, 4, target=1), say(5, 0, 2, target=1), flag(5, 1, 4, 2, target=1),
      say(5, 1, 2, target=2)],
     ['^You found a potion!', '^The chest is empty.']),
    ([spawn(4, 1, 0), ask(4, 0, target=1), give(9, 10, 10, 9), give(9, 5, 5, 8), flag(9, 1, 5, 2), say(9, 1, 1),
      say(10, 2, 1), say(4, 3, 1, target=2)],
     ['Will you take some gold?', '@0002Sage:Spend it well.', '@0002Sage:Maybe later, then.',
      '@0002Sage:I have no more gold to give.']),
    ([spawn(6, 1, 0), misc(4, 6, 0, 1), misc(4, 6, 3, 4, 1), misc(4, 2, 0, 10), misc(4, 6, 4, 1),
      misc(4, 6, 2, 2), misc(4, 6, 3, 0, 0), misc(4, 6, 4, 0), misc2(4, 3, 0), say(4, 0, 3), misc2(4, 3, 1),
      misc(4, 6, 1, 1), misc2(4, 4, 0, 1)],
     ['The sky went dark...', 'The spell is over.']),
    ([spawn(7, 1, 0), place(1, 0, 7, 1, 0), actor(4, 0, 7, 6, 11), actor(4, 1, 7), actor(4, 0, 7, 3, 11), actor(4, 1, 7)], []),
    [spawn(10, 1, 2, target=1), battle(1, 8)],
    [spawn(11, 1, 2, target=1), battle(2, 9)],
    [spawn(15, 1, 2), misc(4, 1, 4)],
    [spawn(16, 1, 3), misc(4, 1, 5)],
    # the mother opens journal entry 0 (command 7 op 0); the kitten's question asks for a potion (command 11,
    # logic 2: item 1, one of it), and its yes takes the potion and closes the entry done (op 1)
    ([spawn(17, 1, 0), say(4, 0, 1, target=1), cmd(4, 7, 0 << 14 | 0 << 9, target=1), flag(4, 1, 12, 2, target=1),
      say(4, 1, 1, target=2)],
     ['@0002Mother:My kitten is ill, help her!', '@0002Mother:Please hurry!']),
    ([spawn(18, 1, 0), cmd(4, 11, 0 << 15 | 2 << 12 | 1 << 5 | 1, target=1), give(9, 1, -1, 4), cmd(9, 7, 1 << 14 | 0 << 9),
      flag(9, 1, 13, 2), say(9, 1, 1), say(10, 2, 1), say(4, 3, 1, target=2)],
     ['Give the kitten your potion?', '@0002Kitten:Purr... thank you!', '@0002Kitten:Mew... I feel ill.',
      '@0002Kitten:Purr!']),
], ['The Meadow'], map_script=[misc2(1, 4, 0, 0)])

# map 2, the village: a house, a villager, the collector's reward ladder, the groom's horse,
# the item shop (its stock: string 1), the armourer (string 2) and the smith, the way back west
village = room(20, 16)
for y in range(3, 7):
    for x in range(10, 16):
        village[y][x] = WALL | 1 << 24
put(village, 13, 12, 2, 1)
put(village, 1, 8, 3, 2)
put(village, 4, 4, 2, 3)
put(village, 8, 12, 2, 4)
put(village, 7, 8, 2, 5)
put(village, 7, 10, 2, 6)
put(village, 7, 12, 2, 7)
write_map(2, 'Village', village, [
    [spawn(3, 1, 0)],
    [spawn(0, 1, 0), warp(1, 27, 15, 3)],
    ([spawn(8, 1, 0), misc2(4, 5),  # reward j: the trigger 9 commands of target j + 2, claimed by command 10 op 6
      give(9, 1, 1, 4, target=2), say(9, 0, 1, target=2), cmd(9, 10, 6 << 16 | 0 << 3, target=2),
      give(9, 5, 5, 9, target=3), say(9, 1, 1, target=3), cmd(9, 10, 6 << 16 | 1 << 3, target=3)],
     ['@0002Collector:Ten points! Take this potion.', '@0002Collector:Twenty points! Take 50 gold.']),
    # the groom lends his horse (command 14 mode 2, ride 1) and takes it back on the next bump (ride 0)
    ([spawn(9, 1, 0), say(4, 0, 1, target=1), cmd(4, 14, 1 << 14 | 2 << 7, target=1), flag(4, 2, 4, 2, target=1),
      say(4, 1, 1, target=2), cmd(4, 14, 0 << 14 | 2 << 7, target=2), flag(4, 2, 4, 1, target=2)],
     ['@0002Groom:Take my horse, it is faster.', '@0002Groom:I will keep the horse for you.']),
    [spawn(12, 1, 3), misc(4, 1, 1, 1)],
    [spawn(13, 1, 3), misc(4, 1, 0, 2)],
    [spawn(14, 1, 3), misc(4, 1, 3, 0)],
], ['The Village', '1/2', '1'], map_script=[misc2(1, 4, 0, 0)], encounters=1)

# map 0, the battle scene: layouts (enemy row, level) for slots 0-2: 1 a slime, 2 the dragon,
# 3 the village's encounter (two slimes). Sprite list 1: 1 the party, 2 the slime, 7 sparks,
# 9 the level-up flash, 10 the fade, 11 the fallen, 12 the spell, 13 the dragon
write_map(0, 'Battle', room(15, 20, PATH), [], ['battle', '4,1,0,0,0,0', '5,5,0,0,0,0', '4,1,4,1,0,0'],
          sprites=(0, 4, 5, 6, 6, 6, 6, 6, 6, 7, 7, 8, 9, 10))


def png(name, w, h, pixel):
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
    data += chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    open(OUT + name, 'wb').write(data)


# row 0: grass, wall, path, water, white, border; row 1: hero, villager, way out, chest (flat placeholders)
COLOURS = [[(60, 160, 60), (110, 110, 110), (200, 170, 110), (50, 90, 200), (255, 255, 255), (90, 50, 30)],
           [(220, 60, 40), (60, 80, 220), (250, 230, 90), (140, 90, 40)]]


DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111',
          '001001010100100', '101001010100101']  # then '/' and '%'


def pixel(x, y):
    if y >= 32:  # row 2: the digits 0-9, '/' and '%', 3x5 dark dots in 5x7 cells, outlined light to read on any ground
        d, u, v = x // 6, x % 6 - 1, y - 33
        def dot(a, b):
            return d < 12 and 0 <= a < 3 and 0 <= b < 5 and DIGITS[d][b * 3 + a] == '1'
        if dot(u, v):
            return (70, 30, 20, 255)
        near = any(dot(u + a, v + b) for a in (-1, 0, 1) for b in (-1, 0, 1))
        return (255, 245, 220, 255) if near else (0, 0, 0, 0)
    row, col, u, v = y // 16, x // 16, x % 16, y % 16
    if col >= len(COLOURS[row]):
        return (0, 0, 0, 0)
    if row == 1 and (u < 2 or u > 13 or v < 2 or v > 13):
        return (0, 0, 0, 0)
    return COLOURS[row][col] + (255,)


png('tile0.png', 96, 40, pixel)
