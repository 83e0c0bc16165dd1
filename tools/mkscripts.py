#!/usr/bin/env python3
"""Assemble LM2 script sources into .s files and pack them into .rc archives.

    python3 tools/mkscripts.py [SRC_DIR [OUT_DIR]]    (defaults: tools/scripts, src/main/resources)

tools/scripts/sm/logo.txt becomes key "/sm/logo.s" in OUT_DIR/sm.rc; tools/scripts/foo.txt becomes "/foo.s"
in OUT_DIR/ss.rc (ScriptLoader.loadFromFile picks the archive the same way).

Script language (UTF-8, one statement per line, '#' starts a comment outside strings):
    name:                          a label (also an entry for GameWorld.goTo("name"): main, ini, touchScript, send)
    main.toState 2                 command: push the arguments in order, then call "handler.cmd";
    toLogo                         a bare command goes to the session's own handler
    push 3                         push values without calling (a command's result also stays pushed,
                                   so "push 1" + "main.getSelect" + "event.setIntInformation" stores the choice)
    goto name
    if main.getSelect == 1 goto yes    call the command, compare its result with a number (== != < <= > >=)
    if main.getFightIsWin goto won     result != 0
    ifnot event.getBoxLabel 7 goto no  result == 0
    wait                           stop for this frame, go on at the next tick
    end                            end the session (also implied at the end of the file)
    use sm/other                   preload /sm/other.s when this script loads
Arguments: integers (12, -3, 0x1F), true / false (1 / 0), "strings" with \\" \\\\ \\n \\t escapes.
\\a (BEL) separates the answers of main.toSelectDialogue ("yes\\ano").
Commands pop their arguments in reverse order: "map.setNpcSite 5 10 12" pushes id 5, x 10, y 12.
Dialogue markup (StringDecoder): $s[n] $i[n] $r[n] $c[n] = string/int variable, role name, colour; \\n = new line.

.s layout (ScriptLoader): strings[] = "use" names; entries = every label -> byte offset; frameCount = code length;
labels[] = command names; texts[] = string literals; clips = one clip "code" holding the bytecode.
Bytecode (opcode byte, int operands big-endian): 0 END, 1 PUSHI v, 2 PUSHS text, 3 CALL label, 4 JMP pc,
5 JIF rel v pc (pop x; jump if x rel v; rel 0 == 1 != 2 < 3 <= 4 > 5 >=), 6 WAIT.
"""
import os
import re
import struct
import sys

RELS = {'==': 0, '!=': 1, '<': 2, '<=': 3, '>': 4, '>=': 5}
NAME = re.compile(r'^[A-Za-z_]\w*(\.[A-Za-z_]\w*)?$')
LABEL = re.compile(r'^[A-Za-z_]\w*$')
ESCAPES = {'n': '\n', 't': '\t', '"': '"', '\\': '\\', 'a': '\x07'}


def tokenize(line, where):
    tokens, i = [], 0
    while i < len(line):
        c = line[i]
        if c.isspace():
            i += 1
        elif c == '#':
            break
        elif c == '"':
            text, i = [], i + 1
            while i < len(line) and line[i] != '"':
                if line[i] == '\\':
                    i += 1
                    if i >= len(line) or line[i] not in ESCAPES:
                        raise SyntaxError(where + ': bad escape')
                    text.append(ESCAPES[line[i]])
                else:
                    text.append(line[i])
                i += 1
            if i >= len(line):
                raise SyntaxError(where + ': unterminated string')
            tokens.append(('str', ''.join(text)))
            i += 1
        else:
            j = i
            while j < len(line) and not line[j].isspace() and line[j] not in '#"':
                j += 1
            tokens.append(('word', line[i:j]))
            i = j
    return tokens


def mutf8(s):
    """Java DataOutput.writeUTF."""
    units = struct.unpack('>%dH' % (len(s.encode('utf-16-be')) // 2), s.encode('utf-16-be'))
    out = bytearray()
    for u in units:
        if 0 < u < 0x80:
            out.append(u)
        elif u < 0x800:
            out += bytes([0xC0 | u >> 6, 0x80 | u & 0x3F])
        else:
            out += bytes([0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F])
    if len(out) > 0xFFFF:
        raise ValueError('string too long')
    return struct.pack('>H', len(out)) + bytes(out)


def assemble(source, filename):
    code, labels, fixups, uses = bytearray(), {}, [], []
    commands, texts = [], []

    def index(table, value):
        if value not in table:
            table.append(value)
        return table.index(value)

    def value(tok, where):
        kind, text = tok
        if kind == 'str':
            code.extend(struct.pack('>Bi', 2, index(texts, text)))
        elif text in ('true', 'false'):
            code.extend(struct.pack('>Bi', 1, int(text == 'true')))
        elif re.match(r'^-?(0x[0-9A-Fa-f]+|\d+)$', text):
            code.extend(struct.pack('>Bi', 1, int(text, 0)))
        else:
            raise SyntaxError(where + ': bad argument ' + text)

    def jump(label, where):
        fixups.append((len(code), label, where))
        code.extend(b'\0\0\0\0')

    def call(toks, where):
        if not toks or toks[0][0] != 'word' or not NAME.match(toks[0][1]):
            raise SyntaxError(where + ': command name expected')
        for tok in toks[1:]:
            value(tok, where)
        code.extend(struct.pack('>Bi', 3, index(commands, toks[0][1])))

    for number, line in enumerate(source.splitlines(), 1):
        where = '%s:%d' % (filename, number)
        toks = tokenize(line, where)
        if toks and toks[0][0] == 'word' and toks[0][1].endswith(':'):
            name = toks.pop(0)[1][:-1]
            if not LABEL.match(name) or name in labels:
                raise SyntaxError(where + ': bad or repeated label ' + name)
            labels[name] = len(code)
        if not toks:
            continue
        word = toks[0][1] if toks[0][0] == 'word' else ''
        args = toks[1:]
        if word in ('end', 'wait') and not args:
            code.append(0 if word == 'end' else 6)
        elif word == 'goto' and len(args) == 1:
            code.append(4)
            jump(args[0][1], where)
        elif word == 'use' and len(args) == 1:
            uses.append(args[0][1])
        elif word == 'push' and args:
            for tok in args:
                value(tok, where)
        elif word in ('if', 'ifnot'):
            if len(args) < 3 or args[-2] != ('word', 'goto'):
                raise SyntaxError(where + ': "%s COMMAND [ARGS] [OP N] goto LABEL" expected' % word)
            rel, limit, body = (0 if word == 'ifnot' else 1), 0, args[:-2]
            if word == 'if' and len(body) >= 3 and body[-2][0] == 'word' and body[-2][1] in RELS:
                if not re.match(r'^-?(0x[0-9A-Fa-f]+|\d+)$', body[-1][1]):
                    raise SyntaxError(where + ': number expected after ' + body[-2][1])
                rel, limit, body = RELS[body[-2][1]], int(body[-1][1], 0), body[:-2]
            call(body, where)
            code.extend(struct.pack('>BBi', 5, rel, limit))
            jump(args[-1][1], where)
        elif word in ('end', 'wait', 'goto', 'use', 'push'):
            raise SyntaxError(where + ': bad "%s" statement' % word)
        else:
            call(toks, where)
    code.append(0)
    for pos, label, where in fixups:
        if label not in labels:
            raise SyntaxError(where + ': unknown label ' + label)
        code[pos:pos + 4] = struct.pack('>i', labels[label])
    out = bytearray(struct.pack('>i', len(uses)))
    for name in uses:
        out += mutf8(name)
    out += struct.pack('>i', len(labels))
    for name, pc in labels.items():
        out += mutf8(name) + struct.pack('>i', pc)
    out += struct.pack('>i', len(code))
    for table in (commands, texts):
        out += struct.pack('>i', len(table))
        for text in table:
            out += mutf8(text)
    out += struct.pack('>i', 1) + mutf8('code') + struct.pack('>iii', len(code), 1, len(code)) + bytes(code)
    return bytes(out)


def java_hash(key):
    h = 0
    for u in struct.unpack('>%dH' % len(key), key.encode('utf-16-be')):
        h = (31 * h + u) & 0xFFFFFFFF
    return h - (1 << 32) if h >= 1 << 31 else h


def pack(files):
    """ResourceArchive: header, hash table (linear probing), offsets relative to the end of the table."""
    count = len(files)
    slots = [None] * count
    for key in sorted(files):
        h = java_hash(key.upper())
        if any(s and s[1] == h for s in slots):
            raise ValueError('hash clash: ' + key)
        i = (h & 0x7FFFFFFF) % count
        while slots[i] is not None:
            i = (i + 1) % count
        slots[i] = (key, h)
    out = bytearray(struct.pack('>HBBiii', 0x5243, 1, 0x01, 16, 16 + 16 * count, count))
    out += b''.join(struct.pack('>i', h) for key, h in slots)
    data = bytearray()
    for key, h in slots:
        out += struct.pack('>iii', len(data), len(files[key]), 0)
        data += files[key]
    return bytes(out + data)


def main():
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    src = sys.argv[1] if len(sys.argv) > 1 else os.path.join(root, 'tools', 'scripts')
    dst = sys.argv[2] if len(sys.argv) > 2 else os.path.join(root, 'src', 'main', 'resources')
    archives = {}
    for folder, _, names in sorted(os.walk(src)):
        for name in sorted(names):
            if name.endswith('.txt'):
                path = os.path.join(folder, name)
                key = '/' + os.path.relpath(path, src).replace(os.sep, '/')[:-4] + '.s'
                arc = 'ss' if key.count('/') == 1 else key.split('/')[1]
                with open(path, encoding='utf-8') as f:
                    archives.setdefault(arc, {})[key] = assemble(f.read(), path)
    os.makedirs(dst, exist_ok=True)
    for arc, files in sorted(archives.items()):
        with open(os.path.join(dst, arc + '.rc'), 'wb') as f:
            f.write(pack(files))
        print('%s.rc: %s' % (arc, ' '.join(sorted(files))))


if __name__ == '__main__':
    try:
        main()
    except (SyntaxError, ValueError) as e:
        sys.exit('mkscripts: %s' % e)
