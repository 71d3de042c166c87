#!/usr/bin/env python3
# Writes the event scripts src/main/resources/bin/e<file>.bin and the dialogue d<file>.bin that
# GameScreen2.loadScript / loadDialog read, from tools/story.txt (its format is at its top).
import os, re, struct

HERE = os.path.dirname(os.path.abspath(__file__))
RES = os.path.join(HERE, '..', 'src', 'main', 'resources')

# name: opcode, fields in the order GameScreen2.loadScript reads them
# (b byte, z boolean, h short, i int; battle reads 3 enemy ids: Command.values has 3 entries)
OPS = {
    'move': (0, 'bhbbbhbb'), 'walk': (1, 'bhhb'), 'show': (2, 'bhhbhbbz'), 'appear': (3, 'h'),
    'hide': (4, 'bhz'), 'control': (5, 'h'), 'join': (6, 'h'), 'leave': (7, 'h'), 'effect': (8, 'hb'),
    'dialog': (9, 'hb'), 'picture': (10, 'hbbzz'), 'narrate': (11, 'hb'), 'scroll': (12, 'bbh'),
    'battle': (13, 'bhhh'), 'teleport': (14, 'hhhbzz'), 'shake': (15, 'zbh'), 'sprite': (16, 'hhhhbhb'),
    'shop': (17, 'b'), 'item': (18, 'bhi'), 'money': (19, 'bi'), 'heal': (20, ''), 'ending': (21, ''),
    'emote': (22, 'bhbh'), 'stat': (23, 'bhhi'), 'showall': (24, 'z'), 'topsprite': (25, 'hhhhbhb'),
    'frames': (26, 'hhhh'),
}


def number(text):
    if not re.fullmatch(r'-?[0-9*+]+', text):
        raise ValueError(text)
    return eval(text)


def command_sizes():
    for line in open(os.path.join(RES, 'data', 'game.txt'), encoding='utf-8'):
        if line.startswith('command '):
            return [int(v) for v in line.split()[1:]]


def parse(path):
    # {file: {id: command lines}}, {file: {id: [(page header, text blocks)]}}
    scripts, dialogs = {}, {}
    current, in_text = None, False
    for line in open(path, encoding='utf-8'):
        line = line.strip()
        if not line or line.startswith('#'):
            continue
        word, *rest = line.split()
        if word in ('script', 'text'):
            in_text = word == 'text'
            current = (dialogs if in_text else scripts).setdefault(int(rest[0]), {}).setdefault(int(rest[1]), [])
        elif in_text and word == 'page':
            current.append(([int(v) for v in rest], []))
        elif in_text:
            current[-1][1].append(line)
        else:
            current.append(line)
    return scripts, dialogs


def encode_script(lines, sizes):
    out = b''
    for line in lines:
        chained = line.startswith('+')
        word, *values = line.lstrip('+').split()
        opcode, fields = OPS[word]
        if len(values) != len(fields):
            raise ValueError('%s: %d values wanted' % (line, len(fields)))
        record = struct.pack('>h?', opcode, chained)
        for f, v in zip(fields, values):
            record += struct.pack('>' + {'z': '?'}.get(f, f), number(v))
        if len(record) != sizes[opcode]:
            raise ValueError('%s: %d bytes, the command row says %d' % (line, len(record), sizes[opcode]))
        out += record
    return out


def encode_dialog(pages):
    bodies = []
    for header, texts in pages:
        speaker, side, on_map, actor, pose = header
        body = struct.pack('>7h', 0, speaker, 0, side, on_map, actor, pose) + struct.pack('>h', len(texts))
        for text in texts:
            units = text.encode('utf-16-be')
            body += struct.pack('>h', len(units)) + units
        bodies.append(body)
    ends, total = [], 0
    for body in bodies:
        total += len(body)
        ends.append(total)
    return struct.pack('>h', len(pages)) + struct.pack('>%di' % len(ends), *ends) + b''.join(bodies)


def container_e(entries):
    # short count; per entry short id, int length, int skip (from the end of the entry to the body)
    ids = sorted(entries)
    out, before = struct.pack('>h', len(ids)), 0
    for k, i in enumerate(ids):
        out += struct.pack('>hii', i, len(entries[i]), (len(ids) - 1 - k) * 10 + before)
        before += len(entries[i])
    return out + b''.join(entries[i] for i in ids)


def container_d(entries):
    # short count; short ids; int end offsets counted from the end of the table; bodies
    ids = sorted(entries)
    ends, total = [], 0
    for i in ids:
        total += len(entries[i])
        ends.append(total)
    return struct.pack('>h%dh%di' % (len(ids), len(ids)), len(ids), *ids, *ends) + b''.join(entries[i] for i in ids)


def main():
    scripts, dialogs = parse(os.path.join(HERE, 'story.txt'))
    sizes = command_sizes()
    for f, entries in scripts.items():
        data = container_e({i: encode_script(lines, sizes) for i, lines in entries.items()})
        open(os.path.join(RES, 'bin', 'e%d.bin' % f), 'wb').write(data)
    for f, entries in dialogs.items():
        data = container_d({i: encode_dialog(pages) for i, pages in entries.items()})
        open(os.path.join(RES, 'bin', 'd%d.bin' % f), 'wb').write(data)


main()
