#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the strings, the placeholder art
(flat-colour PNGs), the placeholder sounds (a plain tone or silence), arrays.bin, the animation
files and the levels. The formats are the ones the game's loaders read:
ResourceLoader (packed ids, arrays.bin), Animation (.ani), Level (.script, _1.rms) and
Engine.loadStrings (lang.dat). Run it from anywhere: python3 tools/make_data.py"""
import os, struct, zlib
from levels import LEVELS
import languages

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, rgba):
    """A w x h PNG of one colour; rgba alpha 0 gives a blank frame."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    row = b'\0' + bytes(rgba) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def rgb(c, a=255):
    return ((c >> 16) & 255, (c >> 8) & 255, c & 255, a)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


# ---- strings ----------------------------------------------------------------------------
LEVEL_NAMES = ['Frost Meadow', 'Hot Springs', 'Cliff Path', 'Three Trails', 'Steam Vents',
               'Snow Ridge', 'Reed Marsh', 'Fire Gorge', 'Last Glacier']
STRINGS = {
    0: '0', 1: '', 2: 'Main Menu', 3: 'Select Level', 4: 'New Game', 5: 'Choose a level',
    6: 'Options', 7: 'Help', 8: 'Credits', 9: 'Shop', 10: 'Exit', 11: 'Paused', 12: 'Resume',
    13: 'Restart Level', 14: 'Enable sound?', 15: 'Restart this level?', 16: 'Quit to the main menu?',
    17: 'Yes', 18: 'No', 19: 'A new game erases\nthe levels you have\nreached. Go on?',
    20: 'Leave the game now?', 21: 'Sound: on', 22: 'Sound: off', 23: 'Vibration: on',
    24: 'Vibration: off',
    25: 'Herd Trek\nversion ^\n\nA journey of three friends across the ice.\n\n'
        'Design, code and placeholder art by the Herd Trek developers.\n\nThank you for playing!',
    26: 'Lead the herd through nine lands. Use the arrow keys or 2, 4, 6 and 8 to walk. '
        'Fire or 5 is the action of the animal you lead: the mammoth pulls stones, the tiger '
        'strikes, the sloth tugs at plants. Walk into a stone to push it. Press fire to turn the '
        'pages of a speech bubble. From the fourth land on, * changes the animal you lead and '
        '# lets you look around the map. The left soft key pauses the game. Find the lost '
        'friend of each land to finish it.',
    27: '', 28: '\n'.join(LEVEL_NAMES),
    29: 'A warm fur coat for cold nights.', 30: 'Sharp claws for icy slopes.',
    31: 'A lucky stone from the river.', 32: 'A shell the otters gave away.',
    33: 'A nut saved for winter.',
    34: 'Select buys it', 35: 'Price: ', 36: 'Buy it?', 37: 'Not enough coins!',
    38: 'Please wait...', 39: 'Press any key',
    40: 'Mammoth', 41: 'Tiger', 42: 'Sloth', 43: 'Otter', 44: 'Squirrel',
    45: 'The mammoth leads now.', 46: 'The tiger leads now.', 47: 'The sloth leads now.',
    48: 'Level complete!', 49: 'Level failed!', 50: 'Results', 51: 'Time', 52: 'Bonus',
    53: 'Retries', 54: 'Grade',
    55: 'Our little friend is lost somewhere here. Let us look for it!',
    56: 'Walk into the grey stone to push it. Fire pulls the dark stone. Keep away from the '
        'purple spikes and the mud.',
    57: 'You found me! Thank you!', 58: 'Over here!',
    59: 'Jump over the river from the yellow tile.',
    60: 'Fire strikes. A quick double press runs. Beware of the rhino, the fire and the falling '
        'stones!',
    61: 'Only the sloth can cross on the vines.', 62: 'Press * to change the leader.',
    63: 'Hurry, the ice is melting! Find our friend before the time runs out.',
    64: 'Another friend is waiting. Let us go!', 65: 'The last land. Home is near!',
    82: 'The ice is behind us. The herd has found the green valley at last.',
    83: 'The friends rest by the warm river and tell the story of their trip.',
    84: 'And a little squirrel is still looking for its nut. The end!',
    85: 'Herd Trek (trial)', 86: 'Play Demo', 87: 'Demo',
    88: 'The full game has nine lands to cross. Get it now!', 89: 'Get it',
    90: 'The demo has the first three lands. Start it?',
    91: 'This demo shows the first three lands of Herd Trek. The full game has nine, '
        'a shop and more friends to find.',
    92: 'Get Full Version', 93: 'More Games',
    94: 'More games from the Herd Trek developers are waiting for you.',
}


def strings_file(table, count=95):
    return struct.pack('>i', count) + b''.join(utf(table.get(i, '')) for i in range(count))


# ---- images by packed id ----------------------------------------------------------------
IMAGES = {  # id: (width, height, colour)
    0x10020: (16, 16, 0x2A6FB0), 0x10021: (64, 24, 0x2A6FB0),
    0x10022: (160, 100, 0x7AB8E8), 0x10023: (160, 100, 0x8FD18A), 0x10024: (160, 100, 0xE8C07A),
    0x10025: (12, 18, 0xFFD040), 0x10026: (12, 18, 0xFFD040),
    0x10027: (90, 70, 0x555555), 0x10028: (90, 70, 0x555555), 0x10029: (90, 70, 0x555555),
    0x1002A: (90, 70, 0x555555), 0x1002B: (90, 70, 0x555555),
    0x1002C: (90, 70, 0xA0522D), 0x1002D: (90, 70, 0x8B8B00), 0x1002E: (90, 70, 0x4682B4),
    0x1002F: (90, 70, 0x2E8B57), 0x10030: (90, 70, 0xCD853F),
    0x10031: (60, 60, 0x8B6A4F), 0x10032: (95, 16, 0x9CD0F0), 0x10033: (120, 40, 0x1C4F8F),
    0x10034: (60, 60, 0xB07040), 0x10035: (60, 60, 0x9A9A6A), 0x10036: (60, 60, 0x5A7A9A),
    0x10037: (60, 60, 0xD08A30), 0x10038: (80, 30, 0x2A6FB0), 0x10039: (80, 30, 0x2A6FB0),
    0x1003A: (240, 30, 0x1C4F8F), 0x1003B: (16, 12, 0xFFD040), 0x1003C: (14, 10, 0xFFFFFF),
    0x1003E: (60, 14, 0xFFD040),
}

# ---- sounds by packed id (0-6 MIDI, 7-16 WAV) ---------------------------------------------


def midi(notes, ticks=240):
    """A type-0 MIDI file playing the notes one after the other."""
    ev = b'\x00\xff\x51\x03\x07\xa1\x20'
    for i, n in enumerate(notes):
        ev += b'\x00\x90' + bytes([n, 90]) + varlen(ticks) + b'\x80' + bytes([n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 480) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def varlen(v):
    out = [v & 0x7f]
    v >>= 7
    while v:
        out.insert(0, (v & 0x7f) | 0x80)
        v >>= 7
    return bytes(out)


def wav(freq, ms, rate=8000):
    """A mono 8-bit WAV: a square tone, or silence for freq 0."""
    n = rate * ms // 1000
    if freq:
        period = rate // freq
        data = bytes(160 if (i % period) < period // 2 else 96 for i in range(n))
    else:
        data = bytes([128]) * n
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', 16) + fmt + b'data' + struct.pack('<I', n) + data
    return b'RIFF' + struct.pack('<I', len(body)) + body


SOUNDS = [midi([72, 76, 79]), midi([60, 55, 48]), midi([64, 67, 69, 67]), midi([60, 64, 67, 64, 62, 65, 69, 65]),
          midi([67, 64, 60, 64]), midi([62, 65, 69, 65]), midi([72, 74, 76, 79, 84]),
          wav(660, 120), wav(880, 100), wav(220, 150), wav(520, 150), wav(440, 200), wav(180, 150),
          wav(990, 120), wav(0, 300), wav(250, 150), wav(120, 200)]

# ---- arrays.bin ---------------------------------------------------------------------------
SIZES = [1, 5, 7, 1, 7, 1, 3, 7, 0, 0, 0, 6, 2, 0, 0, 1, 2, 8, 3]
LEVEL_TIMES = [0, 0, 0, 0, 2, 0, 0, 0, 0]
GROUND_KINDS = [13, 21, 24, 29]
JUMP_TILES = {0: [12, 13, 19, 21, 23, 24, 26, 57, 58, 101, 102, 104, 105, 107, 109, 110],
              1: [37, 40, 42, 43, 45, 72], 2: [8, 10, 27, 28, 29, 45, 90, 98, 104]}
SID_TILES = list(range(400, 422))


def arrays_bin():
    fixed = sorted(set(sum(JUMP_TILES.values(), [])) | set(SID_TILES))
    out = b''
    for table in (SIZES, LEVEL_TIMES, GROUND_KINDS):
        out += struct.pack('>h', len(table)) + bytes(table)
    return out + struct.pack('>h', len(fixed)) + b''.join(struct.pack('>h', t) for t in fixed)


# ---- animations ---------------------------------------------------------------------------


def ani(frames, seqs):
    """frames: [(w, h, rgba, offX, offY)]; seqs: [(flag, ms, [frame ids])]"""
    out = struct.pack('>h', len(frames))
    for w, h, c, ox, oy in frames:
        p = png(w, h, c)
        out += struct.pack('>hhh', ox, oy, len(p)) + p
    out += struct.pack('>h', len(seqs))
    for flag, ms, ids in seqs:
        out += struct.pack('>hhb', flag, ms, len(ids)) + b''.join(struct.pack('>h', i) for i in ids)
    return out


def sprite(w, h, colour, count, once=(), alt=None, long=()):
    """count sequences of a centred w x h sprite. Every sequence shows the sprite; once-played
    sequences (attacks, recoils) get three frames so they last a few ticks (long ones, such as
    the tiger's jump, four), and alt, when given, is a second shade that looping sequences
    alternate with."""
    frames = [(w, h, rgb(colour), -w // 2, -h // 2)]
    if alt is not None:
        frames.append((w, h, rgb(alt), -w // 2, -h // 2))
    seqs = []
    for s in range(count):
        ids = [0] * 4 if s in long else [0, 0, 0] if s in once else ([0, 1] if alt is not None else [0])
        seqs.append((0, 100, ids))
    return frames, seqs


CLEAR = (0, 0, 0, 0)
SPRITES = {
    'player_elephant': sprite(18, 18, 0x8B6A4F, 15, once=range(8, 15), alt=0x6E533D),
    'player_tiger': sprite(18, 18, 0xD08A30, 27, once=range(16, 27), alt=0xB07020, long=range(8, 12)),
    'player_sid': sprite(18, 18, 0x9A9A6A, 22, once=range(18, 22), alt=0x7E7E55),
    'help_pig': sprite(16, 16, 0xF0A0B0, 2), 'stone_move': sprite(20, 20, 0x808080, 7, once=[6]),
    'tree1': sprite(20, 20, 0x2E6B2E, 2), 'tree2': sprite(20, 20, 0x2E7B3E, 2), 'tree3': sprite(20, 20, 0x1E5B2E, 2),
    'hill': sprite(20, 20, 0x999999, 1), 'discovery': sprite(24, 24, 0xFFFFFF, 7),
    'hint': sprite(12, 12, 0xFFFF60, 1), 'swamp': sprite(18, 18, 0x556B2F, 8, once=[0, 1]),
    'bridge': sprite(24, 24, 0x8B5A2B, 2), 'bonus': sprite(10, 10, 0xFFD700, 3, once=[1]),
    'falling_stone': sprite(12, 12, 0x6B4F3F, 6, once=[1, 3, 4, 5]),
    'snowhill_melt': sprite(20, 20, 0xF0F8FF, 2, once=[1]), 'spring': sprite(20, 20, 0x40C0C0, 14, once=range(1, 14)),
    'fell_snow_platform': sprite(20, 20, 0xE0E8F0, 5, once=range(1, 5)), 'small_block': sprite(20, 20, 0xB0B0C0, 1),
    'wall_fire': sprite(22, 22, 0xFF4500, 6, alt=0xFF8C00), 'ice_hole_fish': sprite(20, 20, 0x1E90FF, 2, once=[0, 1]),
    'rhinoceros': sprite(20, 20, 0x696969, 23, once=list(range(10, 14)) + list(range(18, 23)), alt=0x505050),
    'tree6': sprite(20, 20, 0x2E6B4E, 2), 'lava_platform': sprite(22, 22, 0x8B0000, 3, once=[1, 2]),
    'attack_area': ([(16, 16, CLEAR, -8, -8)], [(0, 100, [0])]),
    'flower_lick': sprite(14, 14, 0xFF69B4, 2, once=[1]), 'tree7': sprite(20, 20, 0x3E7B2E, 2),
    'fish': sprite(10, 8, 0xC0C0FF, 2, once=[0, 1]), 'ice_broke': sprite(22, 22, 0xB0E0E6, 2, once=[0, 1]),
    'wild_grass': sprite(20, 20, 0x7CFC00, 2, once=[1]),
    'observe': ([(12, 8, rgb(0xFFFF00), -6, 0), (8, 12, rgb(0xFFFF00), -8, -6),
                 (12, 8, rgb(0xFFFF00), -6, -8), (8, 12, rgb(0xFFFF00), 0, -6)], [(0, 100, [0])]),
    'tree8': sprite(20, 20, 0x2E5B1E, 2), 'tree9': sprite(20, 20, 0x3E6B1E, 2), 'mound': sprite(20, 20, 0xA08060, 2),
    'spineball': sprite(16, 16, 0x4B0082, 2, alt=0x6A0DAD), 'pull_stone': sprite(20, 20, 0x5F5F6F, 5),
    'sea_otter': sprite(16, 16, 0x8B4513, 2), 'chinemys': sprite(16, 16, 0x556B2F, 2),
    'twins': sprite(16, 16, 0xDEB887, 2, once=[1]), 'squirrel': sprite(14, 14, 0xCD853F, 5, once=[3]),
}


def ui_ingame():
    frames = [(240, 32, rgb(0x1C3F6F), 0, 0)]                                   # 0 HUD strip
    frames += [(26, 26, rgb(c), 0, 0) for c in (0x8B6A4F, 0xD08A30, 0x9A9A6A)]  # 1-3 leader icons
    frames += [(8, 12, rgb(0x404040 + 0x141414 * n), 0, 0) for n in range(10)]   # 4-13 counters 0-9
    frames += [(16, 16, rgb(c), 0, 0) for c in (0xFFFFFF, 0xFFFF80, 0xFFFFFF)]  # 14-16 kill flash
    frames += [(8, 12, rgb(0xE02020), 0, 0)]                                    # 17 half heart
    frames += [(8, 12, rgb(0xE02020), 0, 0)]                                    # 18
    frames += [(26, 26, rgb(c), 0, 0) for c in (0xA07A5F, 0xE09A40, 0xAAAA7A)]  # 19-21 switch icons
    frames += [(8, 12, rgb(0xB01010), 0, 0)]                                    # 22 half heart
    frames += [(20, 20, rgb(0xFFD040), 0, 0), (240, 4, rgb(0xFFD040), 0, 0)]    # 23 panel corner, 24 banner
    seqs = [(0, 100, [0])] * 6 + [(0, 100, [23]), (0, 100, [24])]
    return frames, seqs


# Tile sets: sequence i is tile i of the group; its flag is the tile type.
TILE_TYPES = {'.': (10, 0xA8D8A0), '#': (0, 0x5A5A5A), '~': (100, 0x3070D0), '%': (360, 0x6B4F2F),
              '=': (350, 0xD0F0FF), ',': (550, 0x98C890), '-': (30, 0xB8D8B0), 'x': (320, 0xC8C890)}
BASE_ORDER = '.#~%=,-x'   # tiles 0..7 of each map set


def tile_frame(colour):
    return (24, 24, rgb(colour), -12, -24)


def map_set(kind):
    frames = [tile_frame(TILE_TYPES[c][1]) for c in BASE_ORDER] + [tile_frame(0xE8E890)]
    seqs = [(TILE_TYPES[c][0], 200, [i]) for i, c in enumerate(BASE_ORDER)]
    for t in range(len(seqs), 111):
        seqs.append((10, 200, [8 if t in JUMP_TILES[kind] else 0]))
    return frames, seqs


def palette_set(colour):
    return [tile_frame(colour), tile_frame(colour - 0x202020)], [(10, 200, [0]), (0, 200, [1])]


def shared_set():
    return [tile_frame(0x8FBC8F)], [(580, 200, [0]) for _ in SID_TILES]


def main():
    os.makedirs(OUT, exist_ok=True)
    write('lang.dat', strings_file(STRINGS))
    for name, data in languages.files(strings_file, STRINGS).items():
        write(name, data)
    for i, c in enumerate((0x1C4F8F, 0x2A6FB0, 0x3A8FD0)):
        write('brand%d.png' % i, png(120, 60, rgb(c)))
    for rid, (w, h, c) in IMAGES.items():
        write('%x' % rid, png(w, h, rgb(c)))
    for i, data in enumerate(SOUNDS):
        write('%x' % (0x20000 + i), data)
    write('arrays.bin', arrays_bin())
    for name, (frames, seqs) in SPRITES.items():
        write(name + '.ani', ani(frames, seqs))
    write('UI_ingame.ani', ani(*ui_ingame()))
    for kind, name in enumerate(('level2', 'level1', 'level3')):
        write(name + '.ani', ani(*map_set(kind)))
    for name, c in (('COLOURED_green', 0x70C070), ('COLOURED_blue', 0x70A0D0), ('COLOURED_red', 0xD07070)):
        write(name + '.ani', ani(*palette_set(c)))
    write('Shared.ani', ani(*shared_set()))
    for n, level in enumerate(LEVELS):
        script, rms = level.build()
        write('level%d.script' % n, script)
        write('level%d_1.rms' % n, rms)


if __name__ == '__main__':
    main()
