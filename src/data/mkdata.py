#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources (the jar root).

Plain placeholder data in the formats the readers use (see the comments of StringTable,
BitmapFont, ImageArchive, ImageCache, AnimationCache, AnimationData, LaunchScreen.loadLinks and
/work/shared/analysis/resources.md). Images are plain PNGs: one colour, sometimes with a few
rectangles or short ASCII labels so the screens can be told apart. Stdlib only.

Run:  python3 src/data/mkdata.py      (from anywhere)
Extend the tables below (images, texts, animation sets); later: maps, roles, scripts, items.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.normpath(os.path.join(HERE, "..", "main", "resources"))

# ------------------------------------------------------------------------------------------------
# Images: id -> (name, w, h, ARGB colour, extras)
# extras: list of ("rect", x, y, w, h, argb) | ("text", x, y, text, argb, scale)
#         | ("digits", argb)  (the ten digits 0..9, one per w/10 column)
# Sizes follow the code that cuts each image (file:line of the use in the comment).
# Ids 250.. are chosen here for the animation sets' frames (no code names them).
# ------------------------------------------------------------------------------------------------
TITLE_ROWS = ["NEW GAME", "CONTINUE", "SETTINGS", "HELP", "ABOUT", "EXIT"]
ROW_H = 18          # LaunchScreen: rowHeight = height / 6 (or / itemCount = 6); the label slot is 18 px at y 254

def _menu_rows():
    ex = []
    cols = [0xFF30406A, 0xFF2F5A3A, 0xFF5A4A2A, 0xFF4A2F5A, 0xFF2A5A5A, 0xFF5A2F2F]
    for i, label in enumerate(TITLE_ROWS):
        ex.append(("rect", 0, i * ROW_H, 120, ROW_H, cols[i]))
        ex.append(("text", (120 - len(label) * 12) // 2 + 1, i * ROW_H + 2, label, 0xFFF0F0F0, 2))
    return ex

def _title_tiles():
    # LaunchScreen.draw: four bands at y 0, 51, 90, 132 with heights 51, 39, 42, 38 (cloud
    # tiles, drawn in full width); below them, from y 170, the mascot cells of animation set 127.
    ex = [("rect", 0, 0, 96, 51, 0x604A6A9A), ("rect", 0, 51, 96, 39, 0x605A7AAA),
          ("rect", 0, 90, 96, 42, 0x606A8ABA), ("rect", 0, 132, 96, 38, 0x607A9ACA)]
    for i in range(4):
        ex.append(("rect", i * 24, 170, 24, 32, [0xFFB05A30, 0xFFB07A30, 0xFFB09A30, 0xFFB07A30][i]))
        ex.append(("text", i * 24 + 9, 182, str(i), 0xFF000000, 1))
    return ex

def _anim_cells():
    ex = []
    for i in range(4):
        ex.append(("rect", i * 24, 0, 24, 32, [0xFF6A3A3A, 0xFF3A6A3A, 0xFF3A3A6A, 0xFF6A6A3A][i]))
        ex.append(("text", i * 24 + 9, 12, str(i), 0xFFFFFFFF, 1))
    return ex

IMAGES = {
    # start-up, title, loading, dialog
    4:   ("i4.png", 64, 64, 0xFF203040, []),      # TileMap.java animated map background (only when a map sets it)
    78:  ("i78.png", 12, 20, 0xFF806040, []),     # LaunchScreen button end cap (height = label bar); Painter map icon (pair)
    127: ("i127.png", 96, 202, 0x00000000, _title_tiles()),  # LaunchScreen cloud bands + mascot cells
    160: ("i160.png", 8, 8, 0xFFC0A060, []),      # Dialog.drawFrame corner piece (4 corners by transform)
    199: ("i199.png", 240, 96, 0xFF243048, [("rect", 0, 92, 240, 4, 0xFF6070A0),
                                            ("text", 72, 30, "A-RPG", 0xFFE0E0F0, 4)]),  # title overlay at 0,0
    201: ("i201.png", 120, ROW_H * 6, 0xFF000000, _menu_rows()),  # title labels, one row per menu item
    210: ("i210.png", 1, 320, 0xFF101828, []),    # title background column, drawn at every x 0..239
    # game
    112: ("i112.png", 16, 16, 0xFFD0B040, []),    # Painter cursorHighlight; SmsShopScreen icon
    203: ("i203.png", 80, 12, 0xFF202020, [("digits", 0xFFFFFFFF)]),  # WhackMoleScene digit strip (10 columns)
    204: ("i204.png", 50, 10, 0xFF505050, [("rect", 10, 0, 10, 10, 0xFF905050), ("rect", 20, 0, 10, 10, 0xFF509050),
                                          ("rect", 30, 0, 10, 10, 0xFF505090)]),  # Unit markers: 5 icons side by side
    205: ("i205.png", 40, 20, 0xFF302018, []),    # WhackMoleScene hole
    # in-game menu (Painter.loadImages / loadAssets)
    77:  ("i77.png", 16, 16, 0xFF404040, []),
    79:  ("i79.png", 20, 18, 0xFF604830, []),     # soft-key end cap, drawn at the bottom corners
    81:  ("i81.png", 8, 8, 0xFF807060, []),
    82:  ("i82.png", 8, 8, 0xFF706050, []),
    83:  ("i83.png", 8, 8, 0xFF605040, []),
    86:  ("i86.png", 100, 20, 0xFF40506A, []),    # frameTop: drawn height - 6
    87:  ("i87.png", 16, 16, 0xFF404A50, []),
    88:  ("i88.png", 60, 20, 0xFF4A4060, []),
    89:  ("i89.png", 64, 20, 0xFF504A40, []),     # banner3: region (w - 48, 1, 48, 19)
    94:  ("i94.png", 120, 36, 0xFF283848, []),    # HUD panel at 0,0
    95:  ("i95.png", 8, 12, 0xFF6A8A30, []),
    97:  ("i97.png", 20, 20, 0xFF4A5A6A, []),
    98:  ("i98.png", 16, 16, 0xFF7A4040, []),
    99:  ("i99.png", 10, 12, 0xFFA0A040, []),     # arrows: region width - 2 / - 1
    100: ("i100.png", 16, 16, 0xFF407A40, []),
    101: ("i101.png", 16, 16, 0xFF40407A, []),
    102: ("i102.png", 10, 12, 0xFFA0A040, []),
    104: ("i104.png", 12, 12, 0xFFC0A030, []),
    105: ("i105.png", 60, 12, 0xFF3A2A4A, []),    # ribbon, tiled to 240
    106: ("i106.png", 30, 18, 0xFF303A4A, []),    # tab (tabs 31 px apart)
    107: ("i107.png", 30, 18, 0xFF5A6A8A, []),    # active tab
    108: ("i108.png", 8, 270, 0xFF141C24, []),    # backdrop column, tiled to 120 then mirrored
    109: ("i109.png", 6, 6, 0xFF8090A0, []),
    111: ("i111.png", 120, 20, 0xFF3A4A5A, []),
    116: ("i116.png", 12, 12, 0xFFA06040, []),
    117: ("i117.png", 12, 12, 0xFF40A060, []),
    118: ("i118.png", 60, 8, 0xFF000000, [("digits", 0xFFFFFFFF)]),  # digit strip (width / 10)
    120: ("i120.png", 12, 12, 0xFFA04040, []),
    146: ("i146.png", 234, 4, 0xFF1C2430, []),    # tab background, tiled to 18 rows
    147: ("i147.png", 12, 12, 0xFFC0A030, []),
    181: ("i181.png", 256, 16, 0xFF384858, []),   # icon sheet, 16 px cells (cells 9.. used by slots)
    186: ("i186.png", 8, 8, 0xFFE0E0E0, []),
    187: ("i187.png", 10, 10, 0xFF60A0C0, []),
    188: ("i188.png", 10, 10, 0xFF60C0A0, []),
    189: ("i189.png", 20, 8, 0xFF505A64, []),     # tiled across a panel
    190: ("i190.png", 10, 10, 0xFFE0C040, []),
    192: ("i192.png", 12, 12, 0xFF8A6A3A, []),
    211: ("i211.png", 8, 8, 0xFF8090A0, []),
    # frames of the placeholder animation sets (ids chosen here)
    250: ("i250.png", 96, 32, 0x00000000, _anim_cells()),
}

# ------------------------------------------------------------------------------------------------
# Animation sets (AnimationCache: /anim.dat; AnimationData: /anim<id>.dat)
# set id -> (image id, cells [(sx, sy, w, h)], animations [[(cell, delay), ...], ...], (dx, dy))
# Every frame has one part: its cell at (dx, dy) from the sprite origin; no body/attack box.
# ------------------------------------------------------------------------------------------------
MASCOT = [(0, 170, 24, 32), (24, 170, 24, 32), (48, 170, 24, 32), (72, 170, 24, 32)]
CELLS = [(0, 0, 24, 32), (24, 0, 24, 32), (48, 0, 24, 32), (72, 0, 24, 32)]
TWO = [(0, 3), (1, 3)]
ANIM_SETS = {
    127: (127, MASCOT, [[(0, 4), (1, 4), (2, 4), (3, 4)]], (-12, 0)),   # title mascot, anim 0 (y 278)
    90:  (250, CELLS, [[(0, 2), (1, 2), (2, 2)]], (-12, -32)),          # Unit spawn animation
    38:  (250, CELLS, [TWO] * 16, (-12, -32)),                          # emotes (script op 53)
    70:  (250, CELLS, [TWO] * 16, (-12, -32)),                          # map entities (script op 76)
    76:  (250, CELLS, [TWO] * 13, (-12, -16)),                          # menu info panel, anim 12
    79:  (250, CELLS, [TWO] * 24, (-12, -32)),                          # mole / hammer (anims up to 22)
    80:  (250, CELLS, [TWO] * 4, (-12, -32)),                           # bomb mole
    92:  (250, CELLS, [TWO], (-12, -16)),                               # menu frame panel
    114: (250, CELLS, [TWO], (-12, -16)),                               # menu bar sprite
    122: (250, CELLS, [[(2, 2), (3, 2)]], (-12, -32)),                  # mini-game hit effect
}

# ------------------------------------------------------------------------------------------------
# Texts: id -> text (StringTable, /text.dat). Meanings inferred from the code that uses each id.
# ------------------------------------------------------------------------------------------------
TEXTS = {
    1: "短信",                     # SmsShopScreen.loadResources (read, not kept)
    2: "资费",
    4: "正在载入...",              # SplashScreen: the last 3 chars are animated
    6: "提示：按左软键打开菜单。",  # SplashScreen tips 6, 8-11, 13, 16-20
    8: "提示：5键攻击或交谈。",
    9: "提示：1、3、7键使用技能。",
    10: "提示：记得常常存档。",
    11: "提示：装备可以强化。",
    13: "提示：完成任务可得奖励。",
    16: "提示：商店可以买卖物品。",
    17: "提示：升级会提升属性。",
    18: "提示：宝箱里有道具。",
    19: "提示：注意生命值。",
    20: "提示：技能需要冷却。",
    21: "已完成",                  # quest state / completion line
    22: "进行中",
    23: "接受任务",                # ScriptRunner: "<23>:<quest name>"
    24: "获得",                    # "<24><item>" / "<24><83><amount>"
    25: "失去",
    27: "确定",                    # OK soft-key label
    28: "返回",                    # back soft-key label
    32: "数量",
    34: "等级不足，无法使用。",
    35: "等级",                    # "<35>:<level>"
    50: "强化",                    # item action menu entries (Painter popup codes 0, 2, 4, 5)
    52: "装备",
    53: "取消",
    54: "使用",
    56: "支线",                    # quest detail title (silent quest) / 57 otherwise
    57: "主线",
    61: "保存进度",                # system page options 0..5
    62: "读取进度",
    63: "游戏帮助",
    64: "关于游戏",
    65: "返回标题",
    66: "音效",
    68: "描述：",                  # quest detail: above the description
    70: "是否返回标题画面？未保存的进度将丢失。",
    71: "音量",                    # Dialog: label beside the volume bars
    74: "当前位置",                # minimap legend (current map marker)
    77: "请选择购买数量",          # quantity picker (buy: 77/78, sell: 79/80)
    78: "数量：",
    79: "请选择出售数量",
    80: "数量：",
    83: "金钱",
    85: "三倍经验",                # SMS shop rows 1..6 (84 + i)
    86: "完整剧情",
    87: "双倍灵魂",
    88: "三倍金钱",
    89: "购买金钱",
    90: "购买道具",
    94: "随身商店",
    96: "物品",
    97: "？？？",
    98: "未接受",
    100: "发送短信",
    101: "购买成功！",
    102: "购买失败。",
    104: "是否读取进度？未保存的进度将丢失。",
    106: "选择",                   # left soft-key label in menu pages
    107: "发送中...",
    108: "是",
    109: "否",
    110: "主菜单",
    113: "完整剧情",              # a script variable name (Game.setVar), used as a key
    118: "首次商店",              # a script variable name (Game.setVar), used as a key
    132: "你被打倒了。是否继续？",
    133: "生命",                   # "<133>:hp/maxHp"
    134: "灵力",                   # "<134>:spirit/maxSpirit"
    135: "经验",                   # quest reward kind 1
    136: "暴击",                   # status page: beside critical
    137: "防御",                   # status page: beside defense; item stat 1
    138: "攻击",                   # status page: beside attack; item stat 0
    139: "闪避",                   # status page: beside evasion
    142: "请稍候...",              # waiting box (last 3 chars animated); also popup code 7 (details)
    143: "音乐",
    146: "详情",
    157: "奖励",                   # quest detail: above the rewards
    158: "任务目标",                # minimap legend (second marker)
    182: "是否保存进度？",
    185: "这里不能存档。",
    192: "已结束",
    195: "系统",
    223: "背包",
    224: "关闭",
    225: "游戏设置",
    226: "成就",
    231: "制作",                   # item popup code 6 (batch crafting)
    232: "灵魂",                   # quest reward kind 3 (souls)
    233: "觉醒",                   # item popup code 3 (awaken)
    236: "退出商店",
}

# ------------------------------------------------------------------------------------------------
# /1.link: "more games" page (LaunchScreen.loadLinks). Thumbnails, titles, URLs, then the four
# named images: 0 exit button, 1 footer arrow, 2 indicator dot (2 rows), 3 strip (1 column a link).
# ------------------------------------------------------------------------------------------------
LINKS = [
    ((160, 120, 0xFF2A4A6A, [("text", 44, 52, "GAME 1", 0xFFFFFFFF, 2)]), "更多游戏一", "http://localhost/game1"),
    ((160, 120, 0xFF6A4A2A, [("text", 44, 52, "GAME 2", 0xFFFFFFFF, 2)]), "更多游戏二", "http://localhost/game2"),
]
LINK_IMAGES = [
    ("0.png", (40, 18, 0xFF603030, [("text", 8, 5, "EXIT", 0xFFFFFFFF, 1)])),
    ("1.png", (12, 16, 0xFFA0A040, [])),
    ("2.png", (8, 16, 0xFFE0E0E0, [("rect", 0, 8, 8, 8, 0xFF505050)])),
    ("3.png", (8 * len(LINKS), 8, 0xFF404860, [("rect", 8, 0, 8, 8, 0xFF606880)])),
]

# ------------------------------------------------------------------------------------------------
# Music: /main.mid (MusicPlayer opens "/" + name): (note, ticks) at 96 ticks a quarter note.
# ------------------------------------------------------------------------------------------------
TUNE = [(60, 96), (64, 96), (67, 96), (72, 192), (67, 96), (64, 96), (60, 192)]

# ------------------------------------------------------------------------------------------------
# 5x7 font for ASCII 32..126: five column bytes a glyph, bit 0 = top row.
# ------------------------------------------------------------------------------------------------
FONT5X7 = [
    0x00,0x00,0x00,0x00,0x00, 0x00,0x00,0x5F,0x00,0x00, 0x00,0x07,0x00,0x07,0x00, 0x14,0x7F,0x14,0x7F,0x14,
    0x24,0x2A,0x7F,0x2A,0x12, 0x23,0x13,0x08,0x64,0x62, 0x36,0x49,0x55,0x22,0x50, 0x00,0x05,0x03,0x00,0x00,
    0x00,0x1C,0x22,0x41,0x00, 0x00,0x41,0x22,0x1C,0x00, 0x08,0x2A,0x1C,0x2A,0x08, 0x08,0x08,0x3E,0x08,0x08,
    0x00,0x50,0x30,0x00,0x00, 0x08,0x08,0x08,0x08,0x08, 0x00,0x60,0x60,0x00,0x00, 0x20,0x10,0x08,0x04,0x02,
    0x3E,0x51,0x49,0x45,0x3E, 0x00,0x42,0x7F,0x40,0x00, 0x42,0x61,0x51,0x49,0x46, 0x21,0x41,0x45,0x4B,0x31,
    0x18,0x14,0x12,0x7F,0x10, 0x27,0x45,0x45,0x45,0x39, 0x3C,0x4A,0x49,0x49,0x30, 0x01,0x71,0x09,0x05,0x03,
    0x36,0x49,0x49,0x49,0x36, 0x06,0x49,0x49,0x29,0x1E, 0x00,0x36,0x36,0x00,0x00, 0x00,0x56,0x36,0x00,0x00,
    0x08,0x14,0x22,0x41,0x00, 0x14,0x14,0x14,0x14,0x14, 0x00,0x41,0x22,0x14,0x08, 0x02,0x01,0x51,0x09,0x06,
    0x32,0x49,0x79,0x41,0x3E, 0x7E,0x11,0x11,0x11,0x7E, 0x7F,0x49,0x49,0x49,0x36, 0x3E,0x41,0x41,0x41,0x22,
    0x7F,0x41,0x41,0x22,0x1C, 0x7F,0x49,0x49,0x49,0x41, 0x7F,0x09,0x09,0x01,0x01, 0x3E,0x41,0x41,0x51,0x32,
    0x7F,0x08,0x08,0x08,0x7F, 0x00,0x41,0x7F,0x41,0x00, 0x20,0x40,0x41,0x3F,0x01, 0x7F,0x08,0x14,0x22,0x41,
    0x7F,0x40,0x40,0x40,0x40, 0x7F,0x02,0x04,0x02,0x7F, 0x7F,0x04,0x08,0x10,0x7F, 0x3E,0x41,0x41,0x41,0x3E,
    0x7F,0x09,0x09,0x09,0x06, 0x3E,0x41,0x51,0x21,0x5E, 0x7F,0x09,0x19,0x29,0x46, 0x46,0x49,0x49,0x49,0x31,
    0x01,0x01,0x7F,0x01,0x01, 0x3F,0x40,0x40,0x40,0x3F, 0x1F,0x20,0x40,0x20,0x1F, 0x7F,0x20,0x18,0x20,0x7F,
    0x63,0x14,0x08,0x14,0x63, 0x03,0x04,0x78,0x04,0x03, 0x61,0x51,0x49,0x45,0x43, 0x00,0x7F,0x41,0x41,0x00,
    0x02,0x04,0x08,0x10,0x20, 0x00,0x41,0x41,0x7F,0x00, 0x04,0x02,0x01,0x02,0x04, 0x40,0x40,0x40,0x40,0x40,
    0x00,0x01,0x02,0x04,0x00, 0x20,0x54,0x54,0x54,0x78, 0x7F,0x48,0x44,0x44,0x38, 0x38,0x44,0x44,0x44,0x20,
    0x38,0x44,0x44,0x48,0x7F, 0x38,0x54,0x54,0x54,0x18, 0x08,0x7E,0x09,0x01,0x02, 0x08,0x14,0x54,0x54,0x3C,
    0x7F,0x08,0x04,0x04,0x78, 0x00,0x44,0x7D,0x40,0x00, 0x20,0x40,0x44,0x3D,0x00, 0x00,0x7F,0x10,0x28,0x44,
    0x00,0x41,0x7F,0x40,0x00, 0x7C,0x04,0x18,0x04,0x78, 0x7C,0x08,0x04,0x04,0x78, 0x38,0x44,0x44,0x44,0x38,
    0x7C,0x14,0x14,0x14,0x08, 0x08,0x14,0x14,0x18,0x7C, 0x7C,0x08,0x04,0x04,0x08, 0x48,0x54,0x54,0x54,0x20,
    0x04,0x3F,0x44,0x40,0x20, 0x3C,0x40,0x40,0x20,0x7C, 0x1C,0x20,0x40,0x20,0x1C, 0x3C,0x40,0x30,0x40,0x3C,
    0x44,0x28,0x10,0x28,0x44, 0x0C,0x50,0x50,0x50,0x3C, 0x44,0x64,0x54,0x4C,0x44, 0x00,0x08,0x36,0x41,0x00,
    0x00,0x00,0x7F,0x00,0x00, 0x00,0x41,0x36,0x08,0x00, 0x02,0x01,0x02,0x04,0x02,
]
FONT_CELL_W = 6      # narrow glyph width (<= 12, BitmapFont's cell)
FONT_ROWS = 12       # rows a glyph: 6 x 12 = 72 bits = 9 bytes
FONT_TOP = 2         # the 7 rows of a glyph start at row 2 of the cell
WIDE_W = 12          # width (and advance - 2) of glyphs above 127; none are in the table, they use drawChar
WIDE_BYTES = 18      # 12 x 12 bits


def glyph_pixel(code, col, row):
    """Whether pixel (col, row) of the 5x7 glyph of code is set."""
    if code < 32 or code > 126 or col < 0 or col >= 5 or row < 0 or row >= 7:
        return False
    return (FONT5X7[(code - 32) * 5 + col] >> row) & 1 == 1


# ------------------------------------------------------------------------------------------------
# writers
# ------------------------------------------------------------------------------------------------
def utf(s):
    """DataOutputStream.writeUTF: u16 length + modified UTF-8 (no NUL or supplementary chars here)."""
    b = s.encode("utf-8")
    assert len(b) < 65536 and "\0" not in s
    return struct.pack(">H", len(b)) + b


def png(w, h, argb, extras=()):
    """An RGBA PNG of w x h filled with argb, then the extras drawn over it."""
    px = [[argb] * w for _ in range(h)]

    def fill(x, y, rw, rh, c):
        for yy in range(max(0, y), min(h, y + rh)):
            for xx in range(max(0, x), min(w, x + rw)):
                px[yy][xx] = c

    def text(x, y, s, c, scale):
        for i, ch in enumerate(s):
            for col in range(5):
                for row in range(7):
                    if glyph_pixel(ord(ch), col, row):
                        fill(x + (i * 6 + col) * scale, y + row * scale, scale, scale, c)

    for e in extras:
        if e[0] == "rect":
            fill(*e[1:])
        elif e[0] == "text":
            text(*e[1:])
        elif e[0] == "digits":
            cw = w // 10
            for d in range(10):
                text(d * cw + (cw - 5) // 2, (h - 7) // 2, str(d), e[1], 1)
    raw = bytearray()
    for row in px:
        raw.append(0)
        for c in row:
            raw += bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255, (c >> 24) & 255))

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(bytes(raw), 9)) + chunk(b"IEND", b""))


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
    print("%-14s %7d bytes" % (name, len(data)))


def make_font():
    """/font.dat (BitmapFont.loadFont): header, then sorted (code, bitmap) entries."""
    narrow_bytes = FONT_CELL_W * FONT_ROWS // 8
    codes = list(range(33, 127))           # ' ' draws nothing and needs no entry
    out = struct.pack(">hBBhBBhi", len(codes), WIDE_W, 10, WIDE_BYTES, FONT_CELL_W, 0, narrow_bytes, 0)
    for code in codes:
        bits = []
        for row in range(FONT_ROWS):
            for col in range(FONT_CELL_W):
                bits.append(1 if glyph_pixel(code, col, row - FONT_TOP) else 0)
        bm = bytearray()
        for i in range(0, len(bits), 8):
            v = 0
            for b in bits[i:i + 8]:
                v = (v << 1) | b
            bm.append(v)
        out += struct.pack(">h", code) + bytes(bm)
    write("font.dat", out)


def make_images():
    """/images.dat (id, name, "" path; sorted ids), /image.idx + /image0.pkg (all images in package 0)."""
    ids = sorted(IMAGES)
    table = struct.pack(">h", len(ids))
    index = struct.pack(">h", len(ids))
    pkg = bytearray()
    for i in ids:
        name, w, h, argb, extras = IMAGES[i]
        data = png(w, h, argb, extras)
        table += struct.pack(">h", i) + utf(name) + utf("")
        index += utf(name) + struct.pack(">ii", len(data), len(pkg))   # package 0: offset only
        pkg += data
    assert len(pkg) < (1 << 24)
    write("images.dat", table)
    write("image.idx", index)
    write("image0.pkg", bytes(pkg))


def make_texts():
    """/text.dat (StringTable): short count, count x (short id, UTF text)."""
    out = struct.pack(">h", len(TEXTS))
    for i in sorted(TEXTS):
        out += struct.pack(">h", i) + utf(TEXTS[i])
    write("text.dat", out)


def make_anims():
    """/anim.dat (the sets' images) and /anim<id>.dat (AnimationData.read) for each set."""
    ids = sorted(ANIM_SETS)
    table = struct.pack(">h", len(ids))
    for sid in ids:
        image_id, cells, anims, (dx, dy) = ANIM_SETS[sid]
        table += struct.pack(">h?h", sid, True, image_id) + utf("")
        out = struct.pack(">h", len(cells))
        for (sx, sy, w, h) in cells:
            out += struct.pack(">hhhh", sx, sy, w, h)
        out += struct.pack(">B", len(anims)) + bytes(len(a) for a in anims)
        for a in anims:
            for (cell, delay) in a:
                out += struct.pack(">BB", delay, 1) + struct.pack(">hhhb", cell, dx, dy, 0)
                out += struct.pack(">hhhh", 0, 0, 0, 0) + struct.pack(">hhhh", 0, 0, 0, 0)
        write("anim%d.dat" % sid, out)
    write("anim.dat", table)


def make_links():
    """/1.link (LaunchScreen.loadLinks)."""
    out = struct.pack(">B", len(LINKS))
    for (w, h, argb, extras), title, url in LINKS:
        data = png(w, h, argb, extras)
        out += struct.pack(">H", len(data)) + data + utf(title) + utf(url)
    out += struct.pack(">hB", 0, len(LINK_IMAGES))
    for name, (w, h, argb, extras) in LINK_IMAGES:
        data = png(w, h, argb, extras)
        assert len(data) < 32768
        out += utf(name) + struct.pack(">h", len(data)) + data
    write("1.link", out)


def make_midi():
    """/main.mid: Standard MIDI file, format 0, one track, piano, the notes of TUNE."""
    def vlq(n):
        b = [n & 0x7F]
        n >>= 7
        while n:
            b.insert(0, (n & 0x7F) | 0x80)
            n >>= 7
        return bytes(b)
    trk = vlq(0) + b"\xFF\x51\x03\x07\xA1\x20"          # tempo 500000 us a quarter
    trk += vlq(0) + b"\xC0\x00"                           # program 0
    for note, ticks in TUNE:
        trk += vlq(0) + bytes((0x90, note, 80)) + vlq(ticks) + bytes((0x80, note, 0))
    trk += vlq(0) + b"\xFF\x2F\x00"
    write("main.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(trk)) + trk)


def main():
    if not os.path.isdir(OUT):
        os.makedirs(OUT)
    make_font()
    make_images()
    make_texts()
    make_anims()
    make_links()
    make_midi()


if __name__ == "__main__":
    main()
