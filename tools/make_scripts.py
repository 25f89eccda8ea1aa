#!/usr/bin/env python3
"""Builds the game scripts /script/*.s from readable sources.

Source: tools/script_src/<name>.txt  ->  src/main/resources/script/<name>.s
The engine (GameCanvas.startScript) reads a script as readUTF records up to EOF,
one record per line; character 0 of a line is the command code.

Source line syntax:  MNEMONIC [args]
  args are copied as they are (comma separated, no ASCII ',' inside a text:
  use the full-width '，'). Blank lines and lines starting with '#' are skipped,
  so no empty record can be written (an empty line kills the game thread).
  ENDIF n writes "\\u0001n" (the label is glued to the code).

Checks: every script a line names exists, IF labels close, variables exist in
script.tbd (when it is built), npc.tbd script names exist (when it is built).
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(HERE, 'script_src')
RES = os.path.join(HERE, '..', 'src', 'main', 'resources')
OUT = os.path.join(RES, 'script')

# mnemonic -> (code, max args or -1 for "any", arg positions that name scripts)
OPS = {
    'IF': (0x00, 2, ()), 'ENDIF': (0x01, 1, ()), 'END': (0x02, 0, ()),
    'SET': (0x03, -1, ()), 'LOADING': (0x04, 1, ()), 'LOADED': (0x05, 0, ()),
    'TOGETHER': (0x06, 0, ()), 'ENDTOGETHER': (0x07, 0, ()),
    'GOTO': (0x08, 1, (1,)), 'MAP': (0x09, 1, ()),
    'ACTOR': (0x0a, 6, (4,)), 'HERO': (0x0b, 3, ()),
    'MOVE': (0x0c, 4, ()), 'PATROL': (0x0d, 4, ()),
    'SAY': (0x0e, 6, ()), 'WIPE': (0x0f, 2, ()), 'PAGE': (0x10, 2, ()),
    'TILE': (0x11, 3, (3,)), 'MSG': (0x12, 2, ()), 'REMOVE': (0x13, 1, ()),
    'CARD': (0x14, 3, ()), 'JOIN': (0x15, 2, ()), 'LEARN': (0x16, 3, ()),
    'FORGET': (0x17, 3, ()), 'EQUIP': (0x18, 2, ()), 'ITEM': (0x19, 2, ()),
    'GEAR': (0x1a, 2, ()), 'GOLD': (0x1b, 1, ()), 'ADDQUEST': (0x1c, 2, ()),
    'FINISHQUEST': (0x1d, 1, ()), 'LEVELUP': (0x1e, 2, ()),
    'CHECKQUEST': (0x1f, 1, ()), 'ASK': (0x20, -1, (1,)),
    'BUY': (0x21, 2, ()), 'SELL': (0x22, 1, ()), 'LEVELS': (0x23, 2, ()),
    'ENEMIES': (0x24, -1, ()), 'FIGHT': (0x25, 0, ()), 'BATTLEBG': (0x26, 1, ()),
    'BOSS': (0x27, 6, (4, 5)), 'TITLE': (0x28, 0, ()),
    'ACTORAI': (0x29, 2, ()), 'HEROAI': (0x2a, 1, ()), 'ACTORKIND': (0x2b, 2, ()),
    'ADDKEY': (0x2c, 1, ()), 'MUSIC': (0x2d, 1, ()), 'WAIT': (0x2e, 1, ()),
    'SETTILE': (0x2f, 2, ()), 'FLASH': (0x30, 1, ()), 'HEAL': (0x31, 0, ()),
    'SETPOS': (0x32, 3, ()), 'ANIM': (0x33, 4, ()), 'HIDEMAP': (0x34, 1, ()),
    'TILEFLAG': (0x35, 3, ()), 'PAN': (0x36, 4, ()), 'CAMHERO': (0x37, 0, ()),
    'CAMAT': (0x38, 2, ()), 'TRAIL': (0x39, 0, ()), 'NOP': (0x3a, -1, ()),
    'WALK': (0x3b, 3, ()), 'DEBUGKIT': (0x3c, 0, ()), 'REBUILD': (0x3d, 0, ()),
    'GETPOS': (0x3f, 1, ()), 'BLACK': (0x40, 1, ()), 'CAMACTOR': (0x41, 1, ()),
    'WHITE': (0x42, 1, ()), 'RANDOM': (0x43, 3, ()), 'GETLV': (0x44, 0, ()),
    'GETMONEY': (0x45, 0, ()), 'LEVELTO': (0x46, 2, ()), 'FIXEDFOES': (0x47, 0, ()),
    'ADDART': (0x48, 2, ()), 'USEART': (0x49, 2, ()), 'ARTUP': (0x4a, 4, ()),
}
# Variables the engine itself writes (setVariableValue without a check).
ENGINE_VARS = ['CHOICE', 'KEY', 'POSX', 'POSY', 'LV', 'MONEY', 'ISMISSION']
REQUIRED = ['/start.s', '/end.s', '/startfight.s']


def mutf8(s):
    """Java modified UTF-8 with the 2-byte length, as DataOutputStream.writeUTF."""
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if c > 0xffff:
            raise ValueError('character outside the BMP: %r' % ch)
        if 0 < c < 0x80:
            b.append(c)
        elif c < 0x800:
            b += bytes((0xc0 | c >> 6, 0x80 | c & 0x3f))
        else:
            b += bytes((0xe0 | c >> 12, 0x80 | c >> 6 & 0x3f, 0x80 | c & 0x3f))
    if len(b) > 0xffff:
        raise ValueError('line too long')
    return struct.pack('>H', len(b)) + bytes(b)


def read_utf(d, p):
    n = struct.unpack_from('>H', d, p)[0]
    raw = d[p + 2:p + 2 + n].replace(b'\xc0\x80', b'\x00')
    return raw.decode('utf-8', 'replace'), p + 2 + n


def table_vars():
    """Variable names from the built script.tbd, or None."""
    path = os.path.join(RES, 'script.tbd')
    if not os.path.exists(path):
        return None
    d = open(path, 'rb').read()
    n = struct.unpack_from('>i', d, 0)[0]
    p, names = 4, []
    for _ in range(n):
        s, p = read_utf(d, p)
        names.append(s.upper())
    return names


def npc_scripts():
    """(count, script names) from the built npc.tbd, or None."""
    path = os.path.join(RES, 'npc.tbd')
    if not os.path.exists(path):
        return None
    d = open(path, 'rb').read()
    n = struct.unpack_from('>i', d, 0)[0]
    p, names = 4, []
    for _ in range(n):
        p += 2
        _, p = read_utf(d, p)       # name
        _, p = read_utf(d, p)       # imageName
        _, p = read_utf(d, p)       # talkText
        p += 1                      # kind
        s, p = read_utf(d, p)       # scriptText
        p += 1                      # facing
        if s and s != 'null':
            names.append(s)
    return n, names


def args_of(rest):
    """Fields as getScriptArg sees them (1-based list, '' for empty)."""
    return [a.strip() for a in rest.split(',')] if rest else []


def is_int(s):
    try:
        int(s)
        return True
    except ValueError:
        return False


def check_operand(s, vars_, where, errs):
    if s and not is_int(s) and vars_ is not None and s.upper() not in vars_:
        errs.append('%s: unknown variable %r' % (where, s))


def check_cond(c, vars_, where, errs):
    if ' ' in c:
        errs.append('%s: spaces in condition %r' % (where, c))
    for part in c.replace('||', '&&').split('&&'):
        ops = [o for o in '<=>!][' if o in part]
        if not ops:
            errs.append('%s: no operator in %r' % (where, part))
            continue
        i = part.index(ops[0])
        left, right = part[:i], part[i + 1:]
        if not left or is_int(left):
            errs.append('%s: left side must be a variable: %r' % (where, part))
        check_operand(left, vars_, where, errs)
        check_operand(right, vars_, where, errs)


def compile_file(name, text, vars_, errs):
    lines, refs, ifs, endifs = [], [], [], set()
    for no, raw in enumerate(text.splitlines(), 1):
        src = raw.strip()
        if not src or src.startswith('#'):
            continue
        where = '%s:%d' % (name, no)
        mn, _, rest = src.partition(' ')
        rest = rest.strip()
        if mn not in OPS:
            errs.append('%s: unknown command %r' % (where, mn))
            continue
        code, maxargs, scriptpos = OPS[mn]
        a = args_of(rest)
        if maxargs >= 0 and len(a) > maxargs:
            errs.append('%s: %s takes at most %d args (ASCII comma in a text?)' % (where, mn, maxargs))
        for k in scriptpos:
            if len(a) >= k and a[k - 1]:
                refs.append((where, a[k - 1]))
        if mn == 'ENDIF':
            # label 0 (or none) closes on the bare code; label n on code + n
            lab = str(int(rest)) if rest else '0'
            line = chr(code) + ('' if lab == '0' else lab)
            endifs.add((len(lines), lab))
        else:
            line = chr(code) + rest
        if mn == 'IF':
            if len(a) < 1 or not a[0]:
                errs.append('%s: IF without a condition' % where)
            else:
                check_cond(a[0], vars_, where, errs)
            lab = str(int(a[1])) if len(a) > 1 and is_int(a[1]) else '0'
            ifs.append((len(lines), lab, where))
        if mn == 'SET':
            var, eq, expr = rest.partition('=')
            if not eq or ' ' in rest:
                errs.append('%s: SET needs VAR=expr without spaces' % where)
            check_operand(var, vars_, where, errs)
            for o in '+-*/%':
                if o in var:
                    errs.append('%s: operator char in variable name' % where)
            ops = [o for o in '+-*/%' if o in expr]
            parts = [expr] if not ops else [expr[:expr.index(ops[0])], expr[expr.index(ops[0]) + 1:]]
            for p_ in parts:
                check_operand(p_, vars_, where, errs)
        if mn == 'RANDOM' and a:
            check_operand(a[0], vars_, where, errs)
        if mn == 'LOADED' and not lines:
            errs.append('%s: LOADED as the first line divides by zero on the loading screen' % where)
        if line[-1] == ':' and mn not in ('NOP',):
            errs.append('%s: a line ending in ASCII ":" is skipped by the engine' % where)
        lines.append(line)
    for pos, lab, where in ifs:
        if lab.startswith('-'):
            continue
        if not any(p > pos and l == lab for p, l in endifs):
            errs.append('%s: no ENDIF %s after this IF' % (where, lab))
    if not lines:
        errs.append('%s: empty script' % name)
    return lines, refs


def main():
    vars_ = table_vars()
    errs, out, allrefs = [], {}, []
    if vars_ is None:
        print('note: script.tbd not built yet, variables not checked')
    else:
        for v in ENGINE_VARS:
            if v not in vars_:
                errs.append('script.tbd lacks engine variable %s' % v)
    for fn in sorted(os.listdir(SRC)):
        if not fn.endswith('.txt'):
            continue
        name = '/' + fn[:-4] + '.s'
        text = open(os.path.join(SRC, fn), encoding='utf-8').read()
        lines, refs = compile_file(name, text, vars_, errs)
        out[name] = lines
        allrefs += refs
    for n in REQUIRED:
        allrefs.append(('engine', n))
    npc = npc_scripts()
    if npc is None:
        print('note: npc.tbd not built yet, template scripts not checked')
    else:
        for s in npc[1]:
            allrefs.append(('npc.tbd', s))
    for where, r in allrefs:
        if not r.startswith('/'):
            errs.append('%s: script name %r must start with "/"' % (where, r))
        elif r not in out:
            errs.append('%s: script %s does not exist' % (where, r))
    if errs:
        for e in errs:
            print('error:', e)
        sys.exit(1)
    if not os.path.isdir(OUT):
        os.makedirs(OUT)
    for name, lines in out.items():
        with open(os.path.join(OUT, name[1:]), 'wb') as f:
            for l in lines:
                f.write(mutf8(l))
    print('wrote %d scripts to %s' % (len(out), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
