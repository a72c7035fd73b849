"""The nine levels: a map (level<n>_1.rms) and a script (level<n>.script) each.
Map rows use the tile letters below; actors are (map kind, row, col, start sequence).
Script commands are (opcode, args...) with exactly ResourceLoader.sizes[opcode] args."""
import struct

PLAYER, ELEPHANT, TIGER, SID = -985752863, 674002607, 91062753, 2096180848
TILES = {'.': 0, '#': 1, '~': 2, '%': 3, '=': 4, ',': 5, '-': 6, 'x': 7, ' ': -1,
         'g': 200, 'w': 201,            # palette set: floor, wall
         'R': 23, 'L': 21,              # map type 0: tiger take-off tiles, jumping right / left
         'h': 407, 'v': 409}            # Shared: the sloth's slide (across) and climb (up) tiles
STONE, PULL_STONE, SPINEBALL, RHINO, FIRE_WALL, BONUS, TREE = 33, 38, 37, 23, 20, 12, 1
SIZES = {0: 1, 1: 5, 2: 7, 3: 1, 4: 7, 5: 1, 6: 3, 7: 7, 11: 6, 12: 2, 15: 1, 16: 2, 17: 8, 18: 3}
FRIEND = 100   # script id of the lost friend each level is about


def load(n): return (0, n)
def camera(jump, row, col, wait=0, step=0): return (1, jump, row, col, wait, step)
def place(actor, row, col, hide=0): return (2, 1, actor, -1, row, col, 0, hide)
def pause(ms): return (3, ms)
def spawn(ident, kind, row, col, seq=0, visible=1): return (4, ident, kind, seq, visible, -1, row, col)
def say(text, actor, lift=0): return (6, text, actor, lift)
def when_in(area, actor=-1): return (7, 1, area, actor, 0, 0, -1, 0)
def area(ident, r1, c1, r2, c2): return (11, 0, ident, r1, c1, r2, c2)
def message(text): return (15, text)
def bonuses(*cells): return [(BONUS, r, c, 0) for r, c in cells]
def dropping_stones(ident, r1, c1, r2, c2): return (17, ident, -1, r1, c1, r2, c2, 2, -1)


def script(ident, commands, active=True, repeat=False, links=()):
    out = struct.pack('>h?i?bb', ident, active, -1, repeat, 0, len(links))
    out += b''.join(struct.pack('>h', l) for l in links) + struct.pack('>b', len(commands))
    for c in commands:
        assert len(c) - 1 == SIZES[c[0]], c
        out += struct.pack('>b', c[0]) + b''.join(struct.pack('>i', a) for a in c[1:])
    return out


class Level:
    def __init__(self, n, rows, start, friend, intro, actors=(), extra=(), players=(), map_type=0, palette=0):
        self.n, self.rows, self.actors, self.map_type, self.palette = n, rows, actors, map_type, palette
        fr, fc, kind = friend
        setup = [load(n), area(1, fr - 1, fc - 1, fr + 1, fc + 1), spawn(FRIEND, kind, fr, fc)]
        setup += [place(p, r, c) for p, (r, c) in zip(players or [PLAYER], start)]
        setup += [camera(1, -1, PLAYER)] + list(extra) + intro
        found = [when_in(1), say(57, FRIEND), place(FRIEND, fr, fc, hide=1)]
        self.scripts = [script(1, setup), script(2, found)]

    def build(self):
        rows = [r for r in self.rows]
        rms = struct.pack('>bbbb', self.map_type, self.palette, len(rows), len(rows[0]))
        for r in rows:
            assert len(r) == len(rows[0]), r
            rms += b''.join(struct.pack('>h', TILES[ch]) for ch in r)
        rms += struct.pack('>h', len(self.actors))
        for kind, row, col, seq in self.actors:
            rms += struct.pack('>hhhb', kind, col * 24 + 12, row * 24 + 12, seq)
        rms += b'\x00\x01'
        return struct.pack('>b', len(self.scripts)) + b''.join(self.scripts), rms


ALL = [ELEPHANT, TIGER, SID]
OPEN = ['##############',
        '#............#',
        '#....gg......#',
        '#............#',
        '#...w........#',
        '#............#',
        '#.......#....#',
        '#............#',
        '#............#',
        '#............#',
        '#............#',
        '#............#',
        '#............#',
        '##############']
# Plain bonuses of the OPEN levels; level 3 has the first eight.
OPEN_BONUSES = bonuses((1, 11), (1, 5), (10, 2), (10, 5), (10, 8), (12, 3), (12, 6), (12, 9),
                       (3, 11), (11, 11), (8, 2), (5, 3))

LEVELS = [
    Level(0, ['################',
              '#..............#',
              '#..............#',
              '#..............#',
              '#......gg......#',
              '#..............#',
              '#..............#',
              '#....%%%.......#',
              '#..............#',
              '#..............#',
              '#..............#',
              '#........www...#',
              '#..............#',
              '################'],
          start=[(2, 2)], friend=(12, 13, 4),
          intro=[say(55, PLAYER), camera(0, -1, FRIEND, 0, 3), pause(1500), say(58, FRIEND),
                 camera(0, -1, PLAYER, 0, 3), pause(1500), message(56)],
          actors=[(STONE, 5, 6, 0), (PULL_STONE, 9, 3, 0), (SPINEBALL, 4, 11, 0), (TREE, 11, 2, 0),
                  (BONUS, 2, 8, 0), (BONUS, 2, 10, 0), (BONUS, 10, 12, 0), (BONUS, 12, 2, 0),
                  (BONUS, 12, 4, 0), (BONUS, 6, 13, 0)] + bonuses((5, 2), (8, 9), (10, 5), (12, 7))),
    Level(1, ['###################',
              '#.......~.........#',
              '#.......~.........#',
              '#.......~.........#',
              '#.......~.........#',
              '#......R~.........#',
              '#.......~.........#',
              '#.......~.........#',
              '#.......~.........#',
              '#.......~.........#',
              '#.......~.........#',
              '#.......~.........#',
              '#.......~.........#',
              '###################'],
          start=[(5, 3)], friend=(8, 16, 37),
          intro=[say(59, PLAYER), message(60)],
          extra=[dropping_stones(200, 1, 10, 3, 14)],
          actors=[(RHINO, 5, 14, 0), (FIRE_WALL, 7, 11, 0), (BONUS, 2, 3, 0), (BONUS, 8, 3, 0),
                  (BONUS, 2, 16, 0), (BONUS, 5, 11, 0)] + bonuses((11, 2), (10, 5), (12, 11), (11, 15))),
    Level(2, ['###############',
              '#.....~.......#',
              '#.....~.......#',
              '#.....~.......#',
              '#....hhh......#',
              '#.....~.......#',
              '#.....~.......#',
              '#.....~.......#',
              '#######v#######',
              '#.............#',
              '#.............#',
              '#.............#',
              '#.............#',
              '###############'],
          start=[(4, 2)], friend=(10, 12, 38),
          intro=[say(61, PLAYER)],
          extra=[dropping_stones(200, 1, 1, 2, 4)],
          actors=[(BONUS, 2, 9, 0), (BONUS, 6, 11, 0), (BONUS, 9, 2, 0), (BONUS, 10, 6, 0)]
          + bonuses((6, 2), (2, 12), (12, 3), (12, 9))),
    Level(3, OPEN, start=[(2, 2), (3, 2), (4, 2)], players=ALL, friend=(8, 11, 4),
          intro=[say(62, PLAYER)], actors=[(SPINEBALL, 7, 6, 0), (STONE, 5, 9, 0)] + OPEN_BONUSES[:8]),
    Level(4, OPEN, start=[(2, 2), (3, 2), (4, 2)], players=ALL, friend=(8, 11, 37),
          intro=[say(63, PLAYER)], actors=[(FIRE_WALL, 5, 6, 0)] + OPEN_BONUSES),
    Level(5, OPEN, start=[(2, 2), (3, 2), (4, 2)], players=ALL, friend=(8, 11, 38),
          intro=[say(64, PLAYER)], actors=[(RHINO, 5, 10, 0)] + OPEN_BONUSES),
    Level(6, OPEN, start=[(2, 2), (3, 2), (4, 2)], players=ALL, friend=(8, 11, 4),
          intro=[say(64, PLAYER)], actors=[(SPINEBALL, 5, 8, 0)] + OPEN_BONUSES),
    Level(7, OPEN, start=[(2, 2), (3, 2), (4, 2)], players=ALL, friend=(8, 11, 37),
          intro=[say(64, PLAYER)], actors=[(FIRE_WALL, 6, 5, 0)] + OPEN_BONUSES),
    Level(8, OPEN, start=[(2, 2), (3, 2), (4, 2)], players=ALL, friend=(8, 11, 38),
          intro=[say(65, PLAYER)], actors=[(PULL_STONE, 5, 9, 0)] + OPEN_BONUSES),
]
