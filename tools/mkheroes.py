#!/usr/bin/env python3
# Writes src/main/resources/bin/g.bin, the hero roster GameScreen3.startNewGame reads, from the table below.
import os, struct

# One hero a row (big-endian, in file order):
#   strength agility vitality intellect luck (the five stored values), level,
#   hp (= maxHp), mp (= maxMp), attack defense magic magicDefense agility luck,
#   item types of the weapon/armor/shield/charm slots, default pieces, worn pieces (-1: the default),
#   learned skill rows, then the skill table rows (skill id, level learned)
HEROES = [
    # 0 林风
    dict(values=(10, 8, 12, 6, 5), level=1, hp=120, mp=30, stats=(12, 8, 6, 6, 8, 5),
         types=(0, 3, 5, 7), defaults=(0, 1, 2, 3), worn=(-1, -1, -1, -1), learned=1,
         skills=((0, 1), (1, 3), (-1, 100), (-1, 100))),
    # 1 月儿
    dict(values=(6, 10, 8, 12, 6), level=1, hp=90, mp=50, stats=(8, 6, 12, 10, 10, 6),
         types=(0, 3, 5, 7), defaults=(0, 1, 2, 3), worn=(-1, -1, -1, -1), learned=2,
         skills=((0, 1), (1, 1), (-1, 100), (-1, 100))),
]

out = struct.pack('>hh', len(HEROES), 0)
for h in HEROES:
    out += struct.pack('>h5hb', 0, *h['values'], h['level'])
    out += struct.pack('>ih6h', h['hp'], h['mp'], *h['stats'])
    out += struct.pack('>4b4h4hb', *h['types'], *h['defaults'], *h['worn'], h['learned'])
    for row in h['skills']:
        out += struct.pack('>2h', *row)
path = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources', 'bin', 'g.bin')
os.makedirs(os.path.dirname(path), exist_ok=True)
open(path, 'wb').write(out)
