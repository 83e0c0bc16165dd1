#!/usr/bin/env python3
"""Writes LM2's placeholder art and sound into src/main/resources.

The game's art and music are lost. Each image here is a blank placeholder PNG of the size the code assumes,
each .sprite (Sprite2's format: big-endian int action count; per action an int frame count; per frame six shorts:
source x, y, width, height in the PNG and the draw offset x, y) gives every action one frame covering its PNG,
drawn centred on the sprite's x and standing on its y, and each .mid is a silent MIDI file.
Run: python3 tools/mkart.py
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# path: (width, height)
IMAGES = {
    "/LM2/syspic/logo.png": (120, 40), "/LM2/syspic/dw1.png": (16, 16), "/LM2/syspic/dw2.png": (16, 16),
    "/LM2/syspic/back.png": (176, 220),
    "/LM2/menu/k.png": (12, 12), "/LM2/menu/lvFra.png": (40, 12), "/LM2/menu/mp.png": (40, 12),
    "/LM2/menu/word2.png": (40, 39), "/LM2/menu/sysWords.png": (60, 65), "/LM2/menu/icon.png": (16, 16),
    "/LM2/menu/musicIcon.png": (24, 12), "/LM2/menu/magic.png": (60, 6), "/LM2/menu/661.png": (40, 40),
    "/LM2/menu/671.png": (40, 40), "/LM2/menu/681.png": (40, 40), "/LM2/menu/1671.png": (40, 40),
    "/LM2/menu/bcolor.png": (16, 16), "/LM2/menu/num.png": (60, 9), "/LM2/menu/selcolor1.png": (16, 16),
    "/LM2/menu/selcolor2.png": (16, 16), "/LM2/menu/bloodFra.png": (62, 8), "/LM2/menu/bloodBar.png": (60, 6),
    "/LM2/menu/money.png": (12, 12), "/LM2/menu/button1.png": (40, 16), "/LM2/menu/button2.png": (40, 16),
    "/LM2/menu/zi3.png": (40, 26), "/LM2/menu/queding.png": (40, 52),
    "/LM2/menu/sysOption.png": (56, 182), "/LM2/menu/taskUp.png": (16, 8), "/LM2/menu/taskDown.png": (16, 8),
    "/LM2/menu/taskLeft.png": (25, 13), "/LM2/menu/taskRight.png": (25, 13), "/LM2/menu/taskWords.png": (56, 182),
    "/LM2/menu/taskKeys.png": (56, 182), "/LM2/menu/statWords.png": (56, 182), "/LM2/menu/optWords.png": (56, 182),
    "/LM2/menu/equipWords.png": (56, 182),
    "/LM2/fightUI/jindu.png": (40, 4), "/LM2/fightUI/xue.png": (40, 4), "/LM2/fightUI/lan.png": (40, 4),
    "/LM2/fightUI/biankuang.png": (44, 30), "/LM2/fightUI/670.png": (40, 40), "/LM2/fightUI/660.png": (40, 40),
    "/LM2/fightUI/680.png": (40, 40), "/LM2/fightUI/dashu.png": (156, 13), "/LM2/fightUI/frenzy.png": (30, 12),
    "/LM2/fightUI/rbcj.png": (176, 220), "/LM2/fightUI/rbcjt.png": (176, 40),
    "/LM2/fightUI/zhandoujiantou.png": (8, 8), "/LM2/fightUI/headKuang0.png": (44, 44),
    "/LM2/fightUI/headKuang1.png": (44, 44), "/LM2/fightUI/headKuang2.png": (44, 44),
    "/LM2/syspic/smsbutton.png": (49, 112),
}
for i in range(11):
    IMAGES["/LM2/fightUI/%d.png" % i] = (12, 12)

# stem: (width, height, actions); the PNG is stem + ".png" and the sprite stem + ".sprite"
SPRITES = {
    "/LM2/syspic/ld": (16, 16, 1), "/LM2/syspic/title": (96, 48, 1), "/LM2/syspic/fly": (16, 16, 4), "/LM2/syspic/npcface": (16, 16, 8),
    "/LM2/syspic/zhujue1": (16, 24, 8), "/LM2/menu/menu": (80, 80, 13), "/LM2/menu/arrowL": (8, 8, 1),
    "/LM2/menu/arrowR": (8, 8, 1), "/LM2/role/66": (24, 32, 12),
    "/LM2/fightUI/fan0": (16, 16, 4), "/LM2/fightUI/fan1": (16, 16, 4), "/LM2/fightUI/mofa": (32, 32, 1),
    "/LM2/fightUI/jineng": (32, 32, 60), "/LM2/fightUI/bruise": (16, 16, 1), "/LM2/fightUI/panzi": (60, 60, 6),
    "/LM2/fightUI/xiaoshi": (32, 32, 1), "/LM2/fightUI/zh1": (16, 16, 1), "/LM2/fightUI/zh2": (16, 16, 1),
    "/LM2/fightUI/zh3": (16, 16, 1),
    "/npcpic/zhujue1": (16, 24, 8), "/npcpic/zhujue2": (16, 24, 8), "/npcpic/zhujue3": (16, 24, 8),
    "/npcpic/cunzhang": (16, 24, 8), "/npcpic/xiangzi": (16, 16, 2),
    "/npcpic/yegou": (16, 16, 8), "/LM2/enemy/yegou": (32, 24, 3), "/LM2/enemy/muzhuang": (24, 40, 3),
    "/LM2/enemy/shanxiao": (40, 48, 3), "/npcpic/shanxiao": (16, 24, 8),
    "/npcpic/shangren": (16, 24, 8), "/npcpic/nongfu": (16, 24, 8),
}

MUSIC = ["/LM2/music/zhandou.mid", "/LM2/music/boss.mid", "/LM2/music/win.mid", "/LM2/music/cun.mid",
         "/LM2/music/yewai.mid"]


def png(width, height):
    raw = b"".join(b"\0" + b"\0\0\0\0" * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def sprite(width, height, actions):
    frame = struct.pack(">hhhhhh", 0, 0, width, height, -(width // 2), -height)
    return struct.pack(">i", actions) + (struct.pack(">i", 1) + frame) * actions


def midi():
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x60\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def write(path, data):
    full = os.path.join(ROOT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def main():
    for path, (w, h) in IMAGES.items():
        write(path, png(w, h))
    for stem, (w, h, actions) in SPRITES.items():
        write(stem + ".png", png(w, h))
        write(stem + ".sprite", sprite(w, h, actions))
    for path in MUSIC:
        write(path, midi())


if __name__ == "__main__":
    main()
