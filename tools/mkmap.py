#!/usr/bin/env python3
"""Writes LM2 map files from a small text description.

Run: python3 tools/mkmap.py DESCRIPTION.txt [-o OUTPUT_ROOT]

OUTPUT_ROOT is the resource root (what the jar's "/" is). Its default is the `out` line of the
description, taken relative to the description's directory, or else the description's own directory.

The description is UTF-8 text with one directive per line. Words are separated by blanks. A line whose first
non-blank character is '#' is a comment. The grid rows after `layer` are read as they are.

  tileset NAME TILEW TILEH COLUMNS COUNT
      Writes the tileset /tilesets<NAME> (BSET, read by TileSheet). NAME starts with '/', e.g. /town.
      It has COUNT tiles. Tile i is cut from the PNG at column i % COLUMNS and row i / COLUMNS.
      Tiles default to walkable, z 0, no animation.
  tile INDEX walk|block [z=N] [anim=TILE:MS,TILE:MS,...]
      Sets attributes of tile INDEX of the last tileset. z > 0 is drawn in a later pass, above actors
      standing further up. anim shows the listed tiles, each for MS milliseconds, in a loop.
  png COLOR [COLOR ...]
      Writes a placeholder /tilesets<NAME>.png for the last tileset. Tile i gets one flat colour,
      COLOR[i % count], written RRGGBB or #RRGGBB.

  map PATH              the map ini resource path, e.g. /maps/town/town.ini. Its directory is the map directory.
  name TEXT             the map's NAME (the rest of the line)
  size WIDTH HEIGHT     the map size in tiles
  tilesets NAME ...     the TILESET list of the ini. Cell tileset numbers count from 1 in this list.
                        Default: the tilesets described in this file, in order.
  key CHAR empty | key CHAR SET:TILE[:ROTATION]
                        CHAR stands for that cell in the layer grids. SET counts from 1, TILE from 0, ROTATION is
                        the drawRegion transform 0-7 (default 0). '.' means empty unless it is redefined.
  layer NAME [STEPX STEPY]
                        Writes the layer file <map dir><NAME> (BLAY, read by TileMap2). It is followed by HEIGHT
                        rows of WIDTH key characters. The step is the cell size in pixels (default 16 16).
                        The first layer is the ground. Later layers are drawn over it and sorted with the actors.
  event ID TILEX TILEY SCRIPT
                        An event (BEVE, read by ResourceEntry): stepping on the tile runs SCRIPT, a path relative
                        to the map directory (e.g. /door), from its "main" label.
  monster TILEX TILEY SCRIPT,SPRITE,PNG
                        A monster (BOBJ object of type 44) standing on the tile. SPRITE and PNG are paths below
                        /npcpic, e.g. /wolf.sprite,/wolf.png. SCRIPT is run when it reaches the player.
  object TYPE FLAG X Y PARAM [EXTRA]
                        Any BOBJ object, with X and Y in pixels.
  eventfile NAME / objectfile NAME
                        The EVENT= / OBJECT= file names in the map directory (default /event and /object).
  out DIR               the default output root, relative to the description's directory

Files written (multi-byte numbers little-endian unless noted; a string is a u8 length and that many
little-endian UTF-16 units):
  map ini       UTF-16LE with a byte order mark, CRLF line ends: NAME, SIZE, TILESET, LAYER, EVENT, OBJECT.
  BSET tileset  big-endian int 0x42534554; u8 1; u16 tile width, height, columns, spacing 0; u32 count;
                per tile u8 walkable (1/0), u8 z, three u8 0, u8 k, k x u32 (tile << 16 | milliseconds).
  BLAY layer    big-endian int 0x424C4159; u8 1; u16 width, height, step x, step y;
                width x height u32 cells, row by row: tileset << 24 | rotation << 16 | tile (tileset 0 = empty).
  BEVE events   big-endian int 0x42455645; u8 1; u16 count; per event u16 id, tile x, tile y; string script.
  BOBJ objects  big-endian int 0x424F424A; u8 1; u16 count; per object u8 type, u8 flag, u16 x, y (pixels);
                string param; int extra.
"""
import os
import struct
import sys
import zlib


class DescriptionError(Exception):
    pass


def text(value):
    units = value.encode("utf-16-le")
    if len(units) // 2 > 255:
        raise DescriptionError("string longer than 255 characters: " + value)
    return struct.pack("<B", len(units) // 2) + units


def bset(tileset):
    out = struct.pack(">I", 0x42534554) + struct.pack("<BHHHHI", 1, tileset["w"], tileset["h"],
                                                      tileset["columns"], 0, tileset["count"])
    for i in range(tileset["count"]):
        walk, z, anim = tileset["tiles"].get(i, (1, 0, []))
        out += struct.pack("<BBBBBB", walk, z, 0, 0, 0, len(anim))
        for tile, ms in anim:
            out += struct.pack("<I", tile << 16 | ms)
    return out


def blay(layer, width, height):
    out = struct.pack(">I", 0x424C4159) + struct.pack("<BHHHH", 1, width, height, layer["stepx"], layer["stepy"])
    for row in layer["cells"]:
        for tileset, tile, rotation in row:
            out += struct.pack("<I", tileset << 24 | rotation << 16 | tile)
    return out


def beve(events):
    out = struct.pack(">I", 0x42455645) + struct.pack("<BH", 1, len(events))
    for ident, x, y, script in events:
        out += struct.pack("<HHH", ident, x, y) + text(script)
    return out


def bobj(objects):
    out = struct.pack(">I", 0x424F424A) + struct.pack("<BH", 1, len(objects))
    for kind, flag, x, y, param, extra in objects:
        out += struct.pack("<BBHH", kind, flag, x, y) + text(param) + struct.pack("<i", extra)
    return out


def ini(lines):
    return b"\xff\xfe" + "".join(line + "\r\n" for line in lines).encode("utf-16-le")


def png(tileset):
    w, h, columns, count = tileset["w"], tileset["h"], tileset["columns"], tileset["count"]
    rows = (count + columns - 1) // columns
    colours = tileset["colours"]
    raw = b""
    for y in range(rows * h):
        raw += b"\0"
        for x in range(columns * w):
            i = (y // h) * columns + x // w
            raw += colours[i % len(colours)] if i < count else b"\0\0\0"

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", columns * w, rows * h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def number(word, what):
    try:
        return int(word)
    except ValueError:
        raise DescriptionError("%s is not a number: %s" % (what, word))


def colour(word):
    word = word.lstrip("#")
    if len(word) != 6:
        raise DescriptionError("colour must be RRGGBB: " + word)
    return bytes.fromhex(word)


def parse(lines):
    """Returns (files, out): files maps resource paths to bytes."""
    tilesets = []
    m = {"path": None, "name": None, "size": None, "tilesets": None, "layers": [], "events": [],
         "objects": [], "eventfile": "/event", "objectfile": "/object"}
    keys = {".": (0, 0, 0)}
    out = None
    n = 0
    while n < len(lines):
        line = lines[n].strip()
        n += 1
        if not line or line.startswith("#"):
            continue
        words = line.split()
        op, args = words[0], words[1:]
        where = "line %d: " % n
        try:
            if op == "tileset":
                if len(args) != 5:
                    raise DescriptionError("tileset NAME TILEW TILEH COLUMNS COUNT")
                tilesets.append({"name": args[0], "w": number(args[1], "tile width"),
                                 "h": number(args[2], "tile height"), "columns": number(args[3], "columns"),
                                 "count": number(args[4], "count"), "tiles": {}, "colours": None})
            elif op == "tile":
                if not tilesets:
                    raise DescriptionError("tile before tileset")
                index = number(args[0], "tile")
                walk, z, anim = 1, 0, []
                for word in args[1:]:
                    if word in ("walk", "block"):
                        walk = 1 if word == "walk" else 0
                    elif word.startswith("z="):
                        z = number(word[2:], "z")
                    elif word.startswith("anim="):
                        for part in word[5:].split(","):
                            tile, _, ms = part.partition(":")
                            anim.append((number(tile, "tile"), number(ms, "milliseconds")))
                    else:
                        raise DescriptionError("unknown tile attribute: " + word)
                tilesets[-1]["tiles"][index] = (walk, z, anim)
            elif op == "png":
                if not tilesets or not args:
                    raise DescriptionError("png COLOR ... after a tileset")
                tilesets[-1]["colours"] = [colour(word) for word in args]
            elif op == "map":
                m["path"] = args[0]
            elif op == "name":
                m["name"] = line[4:].strip()
            elif op == "size":
                m["size"] = (number(args[0], "width"), number(args[1], "height"))
            elif op == "tilesets":
                m["tilesets"] = args
            elif op == "key":
                if len(args) != 2 or len(args[0]) != 1:
                    raise DescriptionError("key CHAR empty | key CHAR SET:TILE[:ROTATION]")
                if args[1] == "empty":
                    keys[args[0]] = (0, 0, 0)
                else:
                    parts = [number(p, "cell") for p in args[1].split(":")]
                    if len(parts) not in (2, 3) or parts[0] < 1:
                        raise DescriptionError("key CHAR SET:TILE[:ROTATION] with SET from 1")
                    keys[args[0]] = (parts[0], parts[1], parts[2] if len(parts) == 3 else 0)
            elif op == "layer":
                if m["size"] is None:
                    raise DescriptionError("layer before size")
                width, height = m["size"]
                step = (number(args[1], "step x"), number(args[2], "step y")) if len(args) >= 3 else (16, 16)
                cells = []
                for r in range(height):
                    if n >= len(lines):
                        raise DescriptionError("layer %s needs %d rows" % (args[0], height))
                    row = lines[n].rstrip("\r\n")
                    n += 1
                    if len(row) < width:
                        raise DescriptionError("line %d: layer row shorter than %d" % (n, width))
                    if row[width:].strip():
                        raise DescriptionError("line %d: layer row longer than %d" % (n, width))
                    try:
                        cells.append([keys[c] for c in row[:width]])
                    except KeyError as e:
                        raise DescriptionError("line %d: no key for %s" % (n, e))
                m["layers"].append({"name": args[0], "stepx": step[0], "stepy": step[1], "cells": cells})
            elif op == "event":
                m["events"].append((number(args[0], "id"), number(args[1], "x"), number(args[2], "y"),
                                    line.split(None, 4)[4]))
            elif op == "monster":
                x, y = number(args[0], "x"), number(args[1], "y")
                m["objects"].append((44, 0, x * 16, y * 16, line.split(None, 3)[3], 0))
            elif op == "object":
                m["objects"].append((number(args[0], "type"), number(args[1], "flag"), number(args[2], "x"),
                                     number(args[3], "y"), args[4], number(args[5], "extra") if len(args) > 5 else 0))
            elif op == "eventfile":
                m["eventfile"] = args[0]
            elif op == "objectfile":
                m["objectfile"] = args[0]
            elif op == "out":
                out = args[0]
            else:
                raise DescriptionError("unknown directive: " + op)
        except (IndexError, DescriptionError) as e:
            raise DescriptionError(where + (str(e) if isinstance(e, DescriptionError) else "missing argument"))

    files = {}
    for t in tilesets:
        files["/tilesets" + t["name"]] = bset(t)
        if t["colours"]:
            files["/tilesets" + t["name"] + ".png"] = png(t)
    if m["path"]:
        for what in ("name", "size"):
            if m[what] is None:
                raise DescriptionError("map needs " + what)
        if not m["layers"]:
            raise DescriptionError("map needs a layer")
        names = m["tilesets"] if m["tilesets"] is not None else [t["name"] for t in tilesets]
        if not names:
            raise DescriptionError("map needs tilesets")
        for layer in m["layers"]:
            for row in layer["cells"]:
                for tileset, tile, rotation in row:
                    if tileset > len(names):
                        raise DescriptionError("layer %s uses tileset %d of %d" % (layer["name"], tileset, len(names)))
        width, height = m["size"]
        mapdir = m["path"][:m["path"].rfind("/")]
        files[m["path"]] = ini(["[MAP]", "NAME=" + m["name"], "SIZE=%d,%d" % (width, height),
                                "TILESET=" + ",".join(names), "LAYER=" + ",".join(l["name"] for l in m["layers"]),
                                "EVENT=" + m["eventfile"], "OBJECT=" + m["objectfile"]])
        for layer in m["layers"]:
            files[mapdir + layer["name"]] = blay(layer, width, height)
        files[mapdir + m["eventfile"]] = beve(m["events"])
        files[mapdir + m["objectfile"]] = bobj(m["objects"])
    return files, out


def main(argv):
    args = list(argv[1:])
    root = None
    if "-o" in args:
        i = args.index("-o")
        root = args[i + 1]
        del args[i:i + 2]
    if len(args) != 1:
        sys.stderr.write("usage: mkmap.py DESCRIPTION.txt [-o OUTPUT_ROOT]\n")
        return 2
    base = os.path.dirname(os.path.abspath(args[0]))
    with open(args[0], encoding="utf-8") as f:
        lines = f.read().splitlines()
    try:
        files, out = parse(lines)
    except DescriptionError as e:
        sys.stderr.write("%s: %s\n" % (args[0], e))
        return 1
    if root is None:
        root = os.path.join(base, out) if out else base
    for path, data in sorted(files.items()):
        target = os.path.join(root, path.lstrip("/"))
        os.makedirs(os.path.dirname(target), exist_ok=True)
        with open(target, "wb") as f:
            f.write(data)
        print(target)
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
