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
TITLE_ROWS = ["NEW GAME", "CONTINUE", "SETTINGS", "HELP", "ABOUT", "EXIT", "LINK"]
ROW_H = 18          # LaunchScreen: rowHeight = height / itemCount (7 with the descriptor's desktop link); slot 18 px at y 254

def _menu_rows():
    ex = []
    cols = [0xFF30406A, 0xFF2F5A3A, 0xFF5A4A2A, 0xFF4A2F5A, 0xFF2A5A5A, 0xFF5A2F2F, 0xFF2F3A5A]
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

def _actor_sheet(rows, labels):
    """rows of four 24x32 cells (one per facing: up, down, left, right), each its colour and label."""
    ex = []
    for r, (cols, label) in enumerate(zip(rows, labels)):
        for i in range(4):
            ex.append(("rect", i * 24 + 1, r * 32 + 2, 22, 30, cols[i]))
            ex.append(("rect", i * 24 + 7, r * 32 + 4, 10, 8, 0xFFE8C8A0))           # head
            ex.append(("text", i * 24 + 9, r * 32 + 16, label or "UDLR"[i], 0xFFFFFFFF, 1))
    return ex

def _tiles():
    # TileMap: 16x16 cells; cell (0,0) ground, cell (1,0) wall (tile type 3), (2,0) fire (type 10),
    # (3,0) door, (4,0) the ground of map "2"
    return [("rect", 0, 0, 16, 16, 0xFF3A6A2A), ("rect", 2, 3, 2, 2, 0xFF4A8A3A), ("rect", 10, 11, 2, 2, 0xFF4A8A3A),
            ("rect", 16, 0, 16, 16, 0xFF6A5A4A), ("rect", 16, 7, 16, 2, 0xFF4A3A2A), ("rect", 23, 0, 2, 7, 0xFF4A3A2A),
            ("rect", 16, 15, 16, 1, 0xFF4A3A2A),
            ("rect", 32, 0, 16, 16, 0xFF3A6A2A), ("rect", 35, 4, 10, 10, 0xFFD05020), ("rect", 38, 2, 4, 6, 0xFFF0C040),
            ("rect", 48, 0, 16, 16, 0xFF2A1A10), ("rect", 50, 2, 12, 14, 0xFF7A4A20),
            ("rect", 64, 0, 16, 16, 0xFF2A4A3A), ("rect", 68, 5, 2, 2, 0xFF3A5A4A)]

IMAGES = {
    # start-up, title, loading, dialog
    4:   ("i4.png", 64, 64, 0xFF203040, []),      # TileMap.java animated map background (only when a map sets it)
    78:  ("i78.png", 12, 20, 0xFF806040, []),     # LaunchScreen button end cap (height = label bar); Painter slot frame (pair)
    127: ("i127.png", 96, 202, 0x00000000, _title_tiles()),  # LaunchScreen cloud bands + mascot cells
    160: ("i160.png", 8, 8, 0xFFC0A060, []),      # Dialog.drawFrame corner piece (4 corners by transform)
    199: ("i199.png", 240, 96, 0xFF243048, [("rect", 0, 92, 240, 4, 0xFF6070A0),
                                            ("text", 72, 30, "A-RPG", 0xFFE0E0F0, 4)]),  # title overlay at 0,0
    201: ("i201.png", 120, ROW_H * len(TITLE_ROWS), 0xFF000000, _menu_rows()),  # title labels, one row per menu item
    210: ("i210.png", 1, 320, 0xFF101828, []),    # title background column, drawn at every x 0..239
    # game
    112: ("i112.png", 16, 16, 0xFFD0B040, []),    # Painter cursorHighlight; SmsShopScreen icon
    203: ("i203.png", 80, 12, 0xFF202020, [("digits", 0xFFFFFFFF)]),  # WhackMoleScene digit strip (10 columns)
    204: ("i204.png", 50, 10, 0xFF505050, [("rect", 10, 0, 10, 10, 0xFF905050), ("rect", 20, 0, 10, 10, 0xFF509050),
                                          ("rect", 30, 0, 10, 10, 0xFF505090)]),  # Unit markers: 5 icons side by side
    205: ("i205.png", 40, 20, 0xFF302018, []),    # WhackMoleScene hole
    # play: hero, NPC, monster frames (animation sets 1, 2, 3) and the tile sheet of map "1"
    251: ("i251.png", 96, 96, 0x00000000, _actor_sheet(
        [[0xFF3050A0] * 4, [0xFF4060B0] * 4, [0xFFA04040] * 4], ["", "", ""])),       # rows: stand, step, attack
    252: ("i252.png", 96, 32, 0x00000000, _actor_sheet([[0xFF8A6A20] * 4], [""])),
    253: ("i253.png", 96, 96, 0x00000000, _actor_sheet(
        [[0xFF6A3A1A] * 4, [0xFFB0301A] * 4, [0xFF606060, 0xFFF0F0F0, 0, 0]], ["", "", "X"])),  # stand, attack, death/hurt
    260: ("i260.png", 80, 16, 0xFF000000, _tiles()),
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
    181: ("i181.png", 256, 16, 0xFF384858, [("rect", c * 16 + 3, 3, 10, 10, col) for c, col in (
        (1, 0xFFC0C0E0), (2, 0xFF8A6A3A), (3, 0xFFE0C040), (4, 0xFF40A040), (5, 0xFF4080E0), (6, 0xFFE05030),
        (7, 0xFFE0E0E0), (8, 0xFF60B060), (9, 0xFFD04040), (10, 0xFF707880), (11, 0xFFC0A070))]),
    # icon sheet, 16 px cells (cells 9.. used by slots); item icons (ITEMS cell): 1 sword, 2 armour,
    # 3-7 stones, 8 herb, 9 potion, 10 ore, 11 recipe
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
# Every frame has one part: its cell at (dx, dy) from the sprite origin; the boxes are in ANIM_BOXES.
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
    # play (ids chosen here, named by the role files): facings in the order up, down, left, right
    1:   (251, [(i % 4 * 24, i // 4 * 32, 24, 32) for i in range(12)],   # hero: 0-3 stand, 4-7 walk,
          [[(d, 4)] for d in range(4)] + [[(d, 3), (4 + d, 3)] for d in range(4)]   # 8-11 attack,
          + [[(8 + d, 2), (8 + d, 1), (8 + d, 3)] for d in range(4)] + [[(1, 3), (5, 3)], [(5, 8)]], (-12, -32)),  # 12 hurt, 13 down
    2:   (252, CELLS, [[(d, 6)] for d in range(4)]                       # NPC: 0-3 stand,
          + [[(0, 1)], [(1, 1), (1, 100)]], (-12, -32)),                 # 4 乾坤 field, 5 冰块 strike
    3:   (253, [(i % 4 * 24, i // 4 * 32, 24, 32) for i in range(10)],   # monster: 0-3 stand/walk,
          [[(d, 4), (d, 4)] for d in range(4)] + [[(4 + d, 3), (4 + d, 1), (4 + d, 5)] for d in range(4)]  # 4-7 attack,
          + [[(8, 3)] * 4, [(9, 3), (9, 3)]], (-12, -32)),               # 8 death, 9 hurt
}

# Boxes of the play sets (AnimationData): set id -> (body box, {anim: (frame, attack box)}), boxes
# (x, y, w, h) from the sprite origin (the feet). Sets not listed have none. Hits are tested on
# every tick the boxes overlap, so the frame of an attack box lasts one tick: one attack, one hit.
_REACH = {0: (-12, -44, 24, 32), 1: (-12, -12, 24, 32), 2: (-36, -26, 28, 20), 3: (8, -26, 28, 20)}
ANIM_BOXES = {
    1: ((-8, -24, 16, 24), dict((8 + d, (1, _REACH[d])) for d in range(4))),
    2: ((-8, -24, 16, 24), {4: (0, (-48, -64, 96, 96)), 5: (0, (-32, -48, 64, 64))}),  # 乾坤, 冰块 reach
    3: ((-10, -24, 20, 24), dict((4 + d, (1, _REACH[d])) for d in range(4))),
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
    56: "主线",                    # quest detail title (silent quest: the main list) / 57 otherwise
    57: "支线",
    61: "保存进度",                # system page rows 0..5: save, load, 225, 63, 64, 65
    62: "读取进度",
    63: "游戏设置",                # row 3: the volume
    64: "游戏帮助",                # row 4: the help text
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
    85: "购买千魂",                # SMS shop rows 1..6 (84 + i): purchase types 3, 1, 4, 5, 6, 7
    86: "购买金钱",
    87: "双倍千魂",
    88: "三倍金钱",
    89: "三倍经验",
    90: "五行灵珠",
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
    118: "技能教学",              # variable of ScriptRunner callback 34: while 0 the script stays after the skill box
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
    223: "主线任务",             # quest page: heading of the main (upper) list
    224: "支线任务",             # quest page: heading of the side (lower) list
    225: "游戏成就",               # system page row 2: the achievements page
    226: "成就",
    231: "制作",                   # item popup code 6 (batch crafting)
    232: "灵魂",                   # quest reward kind 3 (souls)
    233: "觉醒",                   # item popup code 3 (awaken)
    236: "连升五级",               # SMS shop row 7: purchase type 8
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
# /sms.fs (SmsShopScreen.loadSmsTable): one record per purchase type 0..8 (the row index is the
# type). (title, url, description, limit, unitPrice); no paired rows. unitPrice must not be 0
# (sendSms divides by it). The billing stand-in sends nothing, so the numbers are placeholders.
# ------------------------------------------------------------------------------------------------
SMS_SERVICE_CODE = 1
SMS_ROWS = [
    ("开启全部剧情", "10660000", "开启全部剧情，赠送10000金，500千魂", 2, 2),
    ("购买金钱", "10660001", "获得30000金", 1, 2),
    ("连升三级", "10660002", "连升3级并短时无敌", 1, 2),
    ("购买千魂", "10660003", "获得5000千魂", 1, 2),
    ("双倍千魂", "10660004", "开启双倍千魂", 1, 2),
    ("三倍金钱", "10660005", "开启三倍金钱", 1, 2),
    ("三倍经验", "10660006", "开启三倍经验", 1, 2),
    ("五行灵珠", "10660007", "获得10个五行灵珠", 1, 2),
    ("连升五级", "10660008", "连升5级", 1, 2),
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
# Play: the first script /ts1.dat, the role, map and script archives, the item, quest and unit-stat
# tables. A new game (GameScene.startNewGame) runs ts1.dat: the hero, map "1", one NPC with a talk
# script and one monster.
# ------------------------------------------------------------------------------------------------
def sheet(set_id, steps, anims, values=(0,), dirs=4):
    """SpriteSheet.read: short set, u8 steps, u8 dirs, steps x dirs anim ids, values, no events."""
    assert len(anims) == steps * dirs
    return (struct.pack(">hBB", set_id, steps, dirs) + bytes(anims)
            + struct.pack(">B", len(values)) + b"".join(struct.pack(">h", v) for v in values) + b"\0")

FACE = [0, 1, 2, 3]                          # anims 0..3 by facing (up, down, left, right)
HERO_STAND = sheet(1, 1, FACE)
HERO_WALK = sheet(1, 1, [4, 5, 6, 7], (3,))  # value 0: pixels a tick
HERO_ATTACK = sheet(1, 3, [8, 9, 10, 11] * 3)  # three combo steps (the last is skipped outside auto mode)
HERO_HURT = sheet(1, 1, [12] * 4)
HERO_DOWN = sheet(1, 1, [13] * 4)
# Player.frames[stage][actionState]: 0 attack, 1 walk, 2 stand, 3/4/5 hurt, 6 skill 0, 7 death, 8, 9 travel
HERO_ACTIONS = [HERO_ATTACK, HERO_WALK, HERO_STAND, HERO_HURT, HERO_HURT, HERO_HURT, HERO_ATTACK,
                HERO_DOWN, HERO_STAND, HERO_WALK]
# Player.loadData: stat index -> value (0 hp, 1 defense, 2 attack, 3 spirit, 5 critical, 7 evasion)
HERO_STATS = [(0, 300), (1, 5), (2, 30), (3, 260), (5, 10), (7, 10)]
# skills: (name, description); normal list (keys 1/3/7 slots, castSkill) and the skill-slot list
HERO_SKILLS = [("敛斩", "剑气斩击"), ("乾坤大挪移", "移形换位"), ("冰咆哮", "冰封敌人")]
HERO_SLOTS = [("瘀伤", ""), ("结界", ""), ("回气", "")]

NPC_STAND = sheet(2, 1, FACE)
MON_WALK = sheet(3, 1, FACE, (2,))
MON_STAND = sheet(3, 1, FACE)
MON_ATTACK = sheet(3, 1, [4, 5, 6, 7])
MON_HURT = sheet(3, 1, [9] * 4)
MON_DEATH = sheet(3, 1, [8] * 4)
NO_ACTION = sheet(2, 0, [])                  # no steps: isReady, a unit cannot play it

# Sprite.load parts in file order: 1 walk, 2 stand, 4 counter attack, 5 flinch, 7 death, then 3 attack
# role file -> (name, parts {1,2,4,5,7,3}, (attack, gold, stat row), drops [(item, chance %)],
#               triggers [(conditions bytes, actions bytes)])
def cond_near(lo, hi):
    return struct.pack(">Bhh", 0, lo, hi)    # condition 0: hero within hi px (x and y), not within lo

def act_attack(anim_sheet, trap=b"\0", seconds=0):
    # action 6: attack order = SpriteSheet, SkillEffect (kind 0: none), keepDir, short delay, u8 seconds
    # (0: until the animation ends; else the unit's time from the rule's start)
    return struct.pack(">B", 6) + anim_sheet + trap + struct.pack(">?hB", False, 0, seconds)

ACT_CHASE = b"\0"                            # action 0: walk toward the hero
COND_TRUE = b"\5"                            # condition 5: always
ACT_END = b"\x14"                            # action 20: its death is over, the next update removes it
# SkillEffect.readEffect: kind 6 pull (s16 pixels a tick, s16 point, u8 chance %; the point is the
# unit's own), kind 3 freeze (s16 hundredths of ticks, u8 chance %); renewed on every tick of contact
TRAP_PULL = struct.pack(">BhhB", 6, 3, 0, 100)
TRAP_FREEZE = struct.pack(">BhB", 3, 4000, 100)

NPC_PARTS = {1: NPC_STAND, 2: NPC_STAND, 4: NPC_STAND, 5: NO_ACTION, 7: NPC_STAND, 3: NPC_STAND}
ROLES = {
    "role2.dat": ("村民", NPC_PARTS, (0, 0, 0), [], []),
    "role37.dat": ("野猪", {1: MON_WALK, 2: MON_STAND, 4: MON_ATTACK, 5: MON_HURT, 7: MON_DEATH, 3: MON_ATTACK},
                   (10, 900, 0), [(9, 60)],    # two boars, the gift and the quest: 3000 for the mini game
                   [([cond_near(0, 20)], [act_attack(MON_ATTACK)]),
                    ([cond_near(0, 96)], [ACT_CHASE])]),
    # 夏瑶战斗 (createPlayer) and the hero's skill roles (Player.loadRoleData): plain units
    "role50.dat": ("夏瑶", NPC_PARTS, (0, 0, 0), [], []),
    # the skills' effects (Player, keys 3 and 7): 乾坤 pulls the foes its field touches (attack 1:
    # no damage) for 3 s, 冰块 strikes once (5: half the hero's attack, Player) and freezes, and goes
    # after 4 s; a unit with rules does not block the hero (SceneObjectManager.resolveMove)
    "role48.dat": ("乾坤", NPC_PARTS, (20, 0, 0), [],
                   [([COND_TRUE], [act_attack(sheet(2, 1, [4] * 4), TRAP_PULL, 3), ACT_END])]),
    "role49.dat": ("冰块", NPC_PARTS, (5, 0, 0), [],
                   [([COND_TRUE], [act_attack(sheet(2, 1, [5] * 4), TRAP_FREEZE, 4), ACT_END])]),
    "role52.dat": ("残影", NPC_PARTS, (20, 0, 0), [], []),
    "role53.dat": ("仙灵", NPC_PARTS, (0, 0, 0), [], []),
    # wolves (WOLVES, map "2"): row 2 of UNIT_STAGES; four at level 5 give 54000 exp, past the
    # level 10 that awakens 星辰剑·肆 (the villager's talk awakens up to 星辰剑·叁)
    "role38.dat": ("野狼", {1: MON_WALK, 2: MON_STAND, 4: MON_ATTACK, 5: MON_HURT, 7: MON_DEATH, 3: MON_ATTACK},
                   (10, 50, 2), [(9, 30)],
                   [([cond_near(0, 20)], [act_attack(MON_ATTACK)]),
                    ([cond_near(0, 96)], [ACT_CHASE])]),
}

# Unit.stageData (/unit.dat): rows of (hp, hp/level, attack, attack/level, defense, defense/level,
# exp, exp/level); a unit uses the row of its template's level byte (the last row when out of range)
UNIT_STAGES = [
    (60, 20, 8, 3, 2, 1, 200, 10),    # a level-1 unit gives 210 exp: the first kill levels the hero up
                                      # (180 x level squared, Player.recalcStats) and leaves 30
    (200, 40, 20, 5, 8, 2, 60, 10),
    (120, 20, 12, 2, 4, 1, 13000, 100),  # wolves: 13500 exp at level 5
]

# Map "1" (TileMap.loadMap): 20 x 24 tiles of sheet 260; '#' wall (type 3), '.' ground, 'F' fire
# (type 10: a hit mark when stepped on, TileMap.moveEntity), 'D' a door (the step-on script of op 21
# takes the hero to the other map), ',' the ground of map "2"
TILES = {".": (0, 0), "#": (1, 3), "F": (2, 10), "D": (3, 0), ",": (4, 0)}   # sheet column, type
MAP1 = [
    "####################",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#.................FD",
    "#..................#",
    "#..........#.......#",
    "#..........#.......#",
    "#..........#.......#",
    "#..................#",
    "#..................#",
    "#...######.........#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "#..................#",
    "####################",
]
# Map "2": a small second map, east of map "1", the door back in its west wall
MAP2 = [
    "###############",
    "#,,,,,,,,,,,,,#",
    "#,,,,,,,,,,,,,#",
    "#,,,#,,,,,#,,,#",
    "#,,,#,,,,,#,,,#",
    "#,,,,,,,,,,,,,#",
    "#,,,,,,,,,,,,,#",
    "#,,,,,,,,,,,,,#",
    "#,,,,,###,,,,,#",
    "D,,,,,,,,,,,,,#",
    "#,,,,,,,,,,,,,#",
    "#,,,,,,,,,,,,,#",
    "#,,,,,,,,,,,,,#",
    "#,,#,,,,,,,#,,#",
    "#,,#,,,,,,,#,,#",
    "#,,,,,,,,,,,,,#",
    "#,,,,,,,,,,,,,#",
    "#,,,,,,,,,,,,,#",
    "#,,,,,,,,,,,,,#",
    "###############",
]
MAPS = {"1": (260, MAP1), "2": (260, MAP2)}

def door(rows):
    """Pixel centre of the map's door tile (op 21 takes pixels)."""
    y = [i for i, r in enumerate(rows) if "D" in r][0]
    return rows[y].index("D") * 16 + 8, y * 16 + 8

# Scripts (ScriptRunner): name -> list of (opcode, operand bytes); "ts1.dat" goes to the jar root,
# the others into /out.idx + /out0.pkg.
def s8(v):
    return struct.pack(">b", v)

def s16(*vs):
    return b"".join(struct.pack(">h", v) for v in vs)

def flag(v):
    return struct.pack(">?", v)

HERO = "天佑"

def scripts():
    return {
        "ts1.dat": [
            (2, utf(HERO)),                                        # create the hero (role1.dat)
            (11, utf("1")),                                        # map "1"
            (3, utf("role2.dat") + utf("村民") + s8(1)),            # NPC
            (5, utf(HERO) + s16(88, 168) + flag(False)),           # places (x, y at the feet)
            (5, utf("村民") + s16(88, 104) + flag(False)),
            (6, utf("村民") + flag(True)),
            (6, utf(HERO) + flag(True)),
            *foes(BOARS),                                          # the two boars, hostile
            (22, utf("村民") + s8(0) + utf("npc1.dat")),            # talk script (slot 0)
            (3, utf("role2.dat") + utf("商人") + s8(1)),            # merchant: shop, mini game, story (shop1.dat)
            (5, utf("商人") + s16(64, 168) + flag(False)),
            (6, utf("商人") + flag(True)),
            (22, utf("商人") + s8(0) + utf("shop1.dat")),
            (3, utf("role2.dat") + utf("仙翁") + s8(1)),            # elder: companion, tutorials, souls (npc2.dat)
            (5, utf("仙翁") + s16(40, 72) + flag(False)),            # top left, off the ways east and south
            (6, utf("仙翁") + flag(True)),
            (22, utf("仙翁") + s8(0) + utf("npc2.dat")),
            (21, utf("door1.dat") + s8(1) + s16(*door(MAP1))),    # the door to map "2" (east wall)
            (4, utf(HERO) + s8(0)),                                # face up
            (46, s8(2)),                                           # player control
            (33, flag(True)),                                      # the scene shows and runs
            (29, b""),
        ],
        "shop1.dat": shop_script(),
        "npc1.dat": villager_script(),
        "npc2.dat": elder_script(),
        # the doors: the sub-script runs under the loading screen (op 27)
        "door1.dat": [(27, utf("map2.dat") + utf("")), (29, b"")],
        "door2.dat": [(27, utf("map1.dat") + utf("")), (29, b"")],
        "map2.dat": change_map("2", "door2.dat", MAP2, (40, 152), 3, False),
        "map1.dat": change_map("1", "door1.dat", MAP1, (280, 88), 2, True),
    }

# The NPCs of map "1", off while the hero is on map "2"
MAP1_UNITS = ["村民", "商人", "仙翁"]
# The foes (role, name, level, x, y): the boars of map "1" (the second, bottom left, for the skill
# tests) and the wolves of map "2" are created as the hero arrives and removed as he leaves (hidden
# hostile units would still take and deal hits)
BOARS = [("role37.dat", "野猪", 1, 232, 280), ("role37.dat", "山猪", 1, 40, 344)]
WOLVES = [("role38.dat", n, 5, 200, y) for n, y in (("野狼", 40), ("灰狼", 104), ("苍狼", 216), ("白狼", 280))]

def change_map(name, door_script, rows, hero_at, facing, units_on):
    """A map change: the scene holds, the map loads with the step-on script on its door, the
    NPCs of map "1" are shown or hidden, the foes come and go, the hero is placed (x, y at the
    feet, facing); the loading screen stays a second (op 42), then the scene shows and runs again."""
    return ([(9, flag(True)), (11, utf(name)), (21, utf(door_script) + s8(1) + s16(*door(rows)))]
            + [(6, utf(u) + flag(units_on)) for u in MAP1_UNITS]
            + [(80, utf(f[1])) for f in (WOLVES if units_on else BOARS)] + foes(BOARS if units_on else WOLVES)
            + [(5, utf(HERO) + s16(*hero_at) + flag(False)), (4, utf(HERO) + s8(facing)),
               (42, s16(10)), (33, flag(True)), (9, flag(False)), (29, b"")])

# The villager's talk (npc1.dat), by the variable 村民对话: the first talk gives the collect quest,
# the second teaches 乾坤大挪移 (op 34) and awakens the sword twice (op 105 kind 6): to 星辰剑·贰,
# which opens skill slot 0 (key 1, counter 0), and to 星辰剑·叁, which opens 乾坤大挪移 on key 3
# (slot 1; op 34 marks only the skill list); later talks offer to end the journey: the credits
# (op 55), then the title (op 92). Targets are command indexes.
def villager_script():
    def line(who, text):
        return (8, utf(who) + utf(text) + s16(2) + s8(0) + flag(True))
    return [
        if_zero("村民对话", 2),                                             # 0
        (75, s16(7)),
        line("村民", "勇士，你好！南边有一头野猪，打倒它可以得到金疮药。"),  # 2 first talk
        line(HERO, "知道了，我去看看。"),
        (16, utf("村民对话") + struct.pack(">i", 1)),
        (25, s16(0)),                                                        # takes the collect quest 0 (menu)
        (29, b""),
        (17, utf("村民对话") + struct.pack(">i", -1)),                       # 7
        if_zero("村民对话", 10),
        (75, s16(17)),
        line("村民", "你很勇敢，我教你一招。"),                              # 10 second talk
        (16, utf(TEXTS[118]) + struct.pack(">i", 1)),                         # the skill box then resumes
        (34, flag(True) + s16(0, 1)),                                        # learns 乾坤大挪移
        (105, s16(6, 0) + utf("")),                                          # awakening; slot 0 (key 1)
        (105, s16(6, 1) + utf("")),                                          # awakening; slot 1 (key 3)
        (16, utf("村民对话") + struct.pack(">i", 2)),
        (29, b""),
        (16, utf("村民对话") + struct.pack(">i", 2)),                       # 17 later talks
        (28, utf("村民") + utf("村民选项") + s8(2) + utf("继续冒险") + utf("结束旅程")),
        if_zero("村民选项", 22),
        (55, utf("天佑的旅程告一段落。&感谢游玩！")),                        # the credits
        (92, utf("旅程结束")),                                               # back to the title
        (29, b""),                                                           # 22
    ]

def foes(units):
    """Commands that create, place, show and make hostile each foe."""
    out = []
    for role, name, level, x, y in units:
        out += [(3, utf(role) + utf(name) + s8(level)), (5, utf(name) + s16(x, y) + flag(False)),
                (6, utf(name) + flag(True)), (19, utf(name) + flag(True))]
    return out

# The elder's talk (npc2.dat), by the variable 仙翁对话 (counted down to pick the talk): 1st the
# companion (op 105 kind 4), an armour above the hero's level and the bag tutorial (op 99 kind
# 0); 2nd herbs, the synthesis and world-map tutorials (kinds 2, 3); 3rd, from level 10, the
# sword-soul tutorial (kind 1); 4th souls (op 43 attribute 11). Targets are command indexes.
def elder_script():
    def say(text):
        return (8, utf("仙翁") + utf(text) + s16(2) + s8(0) + flag(True))
    talks = "仙翁对话"
    return [
        if_zero(talks, 4),                                                   # 0
        (17, utf(talks) + i32(-1)),
        if_zero(talks, 12),
        (75, s16(19)),
        say("少侠，仙灵夏瑶愿意跟随你，助你一臂之力。"),                      # 4 first talk
        (105, s16(4, 1) + utf("")),                                          # the companion follows
        say("打开菜单的仙灵页，可以查看她的技能，更换她的秉性。"),
        say("这副玄铁甲送给你，到了二十级才能穿上。"),
        (30, flag(False) + s16(41) + s8(1) + s8(0)),                         # 玄铁甲 (level 20), no box
        (99, s8(0)),                                                         # tutorial t1: the bag
        (16, utf(talks) + i32(1)),
        (29, b""),
        say("草药可以合成金疮药，这些草药送给你。"),                          # 12 second talk
        (30, flag(True) + s16(22) + s8(2) + s8(0)),                          # two herbs
        (99, s8(2)),                                                         # t3: synthesis
        say("东边的狼群很凶猛，打倒它们就能变强。看看地图吧。"),
        (99, s8(3)),                                                         # t4: the world map
        (16, utf(talks) + i32(2)),
        (29, b""),
        (17, utf(talks) + i32(-1)),                                          # 19
        if_zero(talks, 24),
        (17, utf(talks) + i32(-1)),
        if_zero(talks, 33),
        (75, s16(37)),
        (16, utf(talks) + i32(2)),                                           # 24 third talk
        (12, s8(10) + s8(11) + i32(10) + s16(31)),                           # below level 10
        say("你已经十级了，星辰剑可以再次觉醒。"),
        (99, s8(1)),                                                         # t2: the sword soul
        say("觉醒要消耗千魂。千魂不够，就再来找我。"),
        (16, utf(talks) + i32(3)),
        (29, b""),
        say("狼群就在东边。等你到了十级，再来找我。"),                        # 31
        (29, b""),
        say("这些千魂送给你，快去让星辰剑觉醒吧。"),                          # 33 fourth talk
        (43, flag(True) + s16(11, 300)),                                     # souls +300
        (16, utf(talks) + i32(4)),
        (29, b""),
        (16, utf(talks) + i32(4)),                                           # 37 later talks
        say("去剑魂页让星辰剑觉醒吧。"),
        (29, b""),
    ]

# The merchant's talk (shop1.dat): a choice of buy/sell (op 50, a gift of money on the first visit),
# the whack-a-mole game (op 86) or the full-story offer (op 61 kind 0). Targets are command indexes.
SHOP_IDS = [7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25]

def if_zero(var, target):
    return (12, s8(1) + utf(var) + s16(target))              # jump when the variable is 0

def say(text):
    return (8, utf("商人") + utf(text) + s16(2) + s8(0) + flag(True))

def shop_script():
    return [
        say("客官，想做点什么？"),                                           # 0
        (28, utf("商人") + utf("商人选项") + s8(3) + utf("买卖物品") + utf("打地鼠") + utf("开启剧情")),
        if_zero("商人选项", 6),                                              # 2
        (17, utf("商人选项") + struct.pack(">i", -1)),
        if_zero("商人选项", 13),                                             # 4
        (75, s16(17)),
        if_zero("商店赠金", 8),                                              # 6 buy/sell
        (75, s16(11)),
        say("初次光临，送你1000金作见面礼。"),                               # 8
        (43, flag(True) + s16(9, 1000)),                                     # money +1000
        (16, utf("商店赠金") + struct.pack(">i", 1)),
        (50, s16(len(SHOP_IDS), *SHOP_IDS)),                                 # 11 the shop
        (75, s16(20)),
        say("来玩打地鼠吧！按1到9键打对应洞里的地鼠。"),                     # 13
        (86, s8(1) + s8(0)),                                                 # the mini game
        say("玩得不错，欢迎再来！"),
        (75, s16(20)),
        (61, s8(0)),                                                         # 17 full-story offer
        if_zero("完整剧情", 20),                                             # text 113, set by the SMS shop
        say("全部剧情已开启。"),
        (29, b""),                                                           # 20
    ]

# Items (/item.dat, Item.java): id -> (type, quality, level, name, description, icon cell, price,
# effect records [(effect id, payload bytes)]); icons are 16x16 cells of image 181
ITEM_ICONS = 181
ITEMS = {
    9: (0, 0, 1, "金疮药", "恢复100点生命。", 9, 50, [(0, struct.pack(">i", 100))]),
    # shop (SmsShopScreen ids 7..20, 22..25) and whack-a-mole rewards (7..12, 15..21); 7..12 quick-slot
    # consumables; 13..16 used at once when bought; 18 enhance stone, 22 synthesis herb (menu tests)
    7: (0, 0, 1, "止血草", "恢复50点生命。", 7, 20, [(0, struct.pack(">i", 50))]),
    8: (0, 0, 1, "回灵散", "恢复50点灵气。", 8, 30, [(2, struct.pack(">i", 50))]),
    10: (0, 1, 1, "大还丹", "生命全满。", 10, 200, [(1, b"")]),
    11: (0, 1, 1, "清心丹", "灵气全满。", 11, 200, [(3, b"")]),
    12: (0, 0, 1, "解毒丹", "清除不良状态。", 12, 80, [(11, b"")]),
    13: (0, 2, 1, "龙纹果", "生命上限增加100点。", 13, 1000, [(4, struct.pack(">i", 100))]),
    14: (0, 2, 1, "聚灵丹", "灵气上限增加100点。", 14, 1000, [(5, struct.pack(">i", 100))]),
    15: (0, 2, 1, "阮玲玉", "攻击力增加10点。", 15, 1500, [(6, struct.pack(">i", 10))]),
    16: (0, 2, 1, "御伤散", "防御增加5点。", 0, 1500, [(7, struct.pack(">i", 5))]),
    17: (0, 1, 1, "还魂丹", "复活并恢复生命与灵气。", 1, 500, [(20, b"")]),
    18: (8, 1, 1, "强化石", "强化装备用。", 2, 300, []),
    19: (9, 0, 1, "铁矿石", "合成材料。", 3, 40, []),
    20: (9, 0, 1, "兽皮", "合成材料。", 4, 60, []),
    22: (9, 0, 1, "草药", "合成材料。", 6, 30, []),
    23: (2, 0, 1, "布衣", "防御增加3点。", 7, 200, [(7, struct.pack(">i", 3))]),
    24: (2, 0, 1, "皮靴", "闪避增加2点。", 8, 200, [(10, struct.pack(">i", 2))]),
    25: (2, 0, 1, "玉佩", "暴击增加2点。", 9, 400, [(8, struct.pack(">i", 2))]),
    50: (1, 1, 1, "星辰剑", "天佑的佩剑。", 10, 1000, [(6, struct.pack(">i", 10))]),   # worn from the start (Player.resetStats)
}

# Quests (/quest.dat, QuestRegistry): none yet
QUESTS = []

# ------------------------------------------------------------------------------------------------
# In-game menu (Painter): items of the bag, sword-soul, enhance and synthesis pages, the quests of
# the quest page, /minimap and the tutorial scripts t1-t4.
# ------------------------------------------------------------------------------------------------
def i32(v):
    return struct.pack(">i", v)

def upgrade(levels):
    """Effect 15 payload (Equipment.processEffects): s8 levelCount, then one entry per level 1..n:
    s16 entryLen, s16 cost, s8 quality, s8 n, n x (s16 len, s16 effect, payload), s8 m,
    m x (s16 item, s16 amount). Kept the item's only record: a level below the cap leaves the last
    entry unread."""
    out = s8(len(levels))
    for cost, quality, effects, mats in levels:
        body = s16(cost) + s8(quality) + s8(len(effects))
        for eid, payload in effects:
            body += s16(2 + len(payload), eid) + payload
        body += s8(len(mats)) + b"".join(s16(i, n) for i, n in mats)
        out += s16(len(body)) + body
    return out

def recipe(result, mats, souls=0, chance=100):
    """Effect 18 payload: u8 n, n x (s16 item, s16 amount), s16 result, i32 souls, u8 chance%."""
    return (struct.pack(">B", len(mats)) + b"".join(s16(i, n) for i, n in mats) + s16(result)
            + i32(souls) + struct.pack(">B", chance))

# 星辰剑 stages 50..58 (type 1, worn in slot 0; awakening swaps to the next id): each levels up
# with the hero through a window of SWORD_LIMIT levels (effect 15), attack +4 a level
SWORD_LIMIT = 3
SWORD_NAMES = ["星辰剑", "星辰剑·贰", "星辰剑·叁", "星辰剑·肆", "星辰剑·伍", "星辰剑·陆", "星辰剑·柒",
               "星辰剑·捌", "星辰剑·玖"]
for _k, _name in enumerate(SWORD_NAMES):
    ITEMS[50 + _k] = (1, min(_k // 2, 4), 1, _name, "天佑的佩剑，可以觉醒。", 1, 0,
                      [(15, upgrade([(0, min(_k // 2, 4), [(6, i32(20 + 10 * _k + 4 * (lv - 1)))], [])
                                     for lv in range(1, SWORD_LIMIT + 1)]))])
# souls to awaken into each stage (Item.awakenCost)
AWAKEN_COSTS = dict((51 + _k, 100 * (_k + 1)) for _k in range(8))
ITEMS.update({
    # armour (type 2, slot 1): five enhance levels, defence 5 + 3 a level
    40: (2, 0, 1, "布甲", "普通的布衣。", 2, 300,
         [(15, upgrade([(0, min(lv // 2, 4), [(7, i32(5 + 3 * (lv - 1)))], []) for lv in range(1, 6)]))]),
    41: (2, 1, 20, "玄铁甲", "二十级才能穿的铠甲。", 2, 3000,
         [(15, upgrade([(0, 1, [(7, i32(30 + 5 * (lv - 1)))], []) for lv in range(1, 6)]))]),
    # enhance stones (type 8): their records go into the enhanced item (Equipment.applyTo)
    17: (8, 1, 1, "金灵珠", "强化用，增加攻击。", 3, 200, [(6, i32(3))]),
    18: (8, 1, 1, "木灵珠", "强化用，增加防御。", 4, 200, [(7, i32(3))]),
    19: (8, 1, 1, "水灵珠", "强化用，增加闪避。", 5, 200, [(10, i32(2))]),
    20: (8, 1, 1, "火灵珠", "强化用，增加暴击。", 6, 200, [(8, i32(2))]),
    21: (8, 3, 1, "五行灵珠", "强化用，增加防御。", 7, 500, [(7, i32(6))]),   # also the SMS reward; quality 3: not sold
    # synthesis materials (type 9)
    22: (9, 0, 1, "草药", "合成材料。", 8, 20, []),
    23: (9, 0, 1, "铁矿", "合成材料。", 10, 40, []),
    # recipes 32..38 (type 10, bag tab 合成): effect 18 only (Painter.loadRecipe reads its text)
    32: (10, 0, 1, "金疮药配方", "", 11, 0, [(18, recipe(9, [(22, 2)]))]),
    33: (10, 0, 1, "布甲图谱", "", 11, 0, [(18, recipe(40, [(23, 3)]))]),
    34: (10, 0, 1, "金灵珠配方", "", 11, 0, [(18, recipe(17, [(23, 2), (22, 1)]))]),
    35: (10, 0, 1, "木灵珠配方", "", 11, 0, [(18, recipe(18, [(23, 2), (22, 1)]))]),
    36: (10, 0, 1, "水灵珠配方", "", 11, 0, [(18, recipe(19, [(23, 2), (22, 1)]))]),
    37: (10, 0, 1, "火灵珠配方", "", 11, 0, [(18, recipe(20, [(23, 2), (22, 1)]))]),
    38: (10, 1, 1, "五行灵珠配方", "", 11, 0, [(18, recipe(21, [(23, 5), (22, 5)]))]),
})

# Quests: (id, kind 0 Quest / 1 CollectTask, silent (main list), name, description, progress (its
# map node), rewards [(type, value)] or [(2, (item, count))], collect (item, needed, minLevel)).
# The quest page draws four rows of each list: four main quests, no side quests.
QUEST_COLLECT = 0
QUESTS.extend([
    (0, 1, True, "收集金疮药", "野猪身上有金疮药，收集两瓶。", 1, [(0, 200), (1, 50), (2, (22, 2))], (9, 2, 0)),
    (1, 0, True, "初入江湖", "去村外看看。", 1, [(0, 100)], None),
    (2, 0, True, "寻找仙灵", "打听仙灵的下落。", 2, [(1, 100)], None),
    (3, 0, True, "星辰剑觉醒", "让星辰剑觉醒。", 3, [(3, 100)], None),
])

def quest_table():
    """QuestRegistry: s16 count, count x (s16 id, s8 kind), then count definitions."""
    out = s16(len(QUESTS))
    for q in QUESTS:
        out += s16(q[0]) + s8(q[1])
    for qid, kind, silent, name, desc, progress, rewards, collect in QUESTS:
        out += s16(-1, progress, 0, 0, qid) + flag(silent) + utf(name) + utf(desc) + utf("") + i32(0)
        out += s16(len(rewards))
        for typ, value in rewards:
            out += s16(typ) + (i32(value[0]) + i32(value[1]) if typ == 2 else i32(value))
        if kind == 1:
            out += i32(collect[0]) + i32(collect[1]) + s8(collect[2])
    return out

# Menu tutorials (Painter.loadScript "/t1".."/t4", ScriptRunner op 99 kinds 0..3): s16 (skipped),
# s16 count; commands s16 (skipped), u8 op: 200 s16 code (0 spirit, 1 bag, 2 sword, 3 bag tab 4,
# 21 recipes, 23 quantity, 32 close popup, 42 map); 201 s16 x, y, w, h highlight; 202 hide it;
# 203 UTF text, s16 raise (waits for 5); 204 s16 key group (0 up, 1 down, 2 left, 3 right, 10 5,
# 11 5/left soft, 12 right soft) + 4 x s16 (waits for that key)
def tut(*cmds):
    body = b""
    for op, operands in cmds:
        body += s16(0) + struct.pack(">B", op) + operands
    return s16(0, len(cmds)) + body

def wait_key(group):
    return (204, s16(group, 0, 0, 0, 0))

def tutorials():
    return {
    "t1": tut((200, s16(1)), (201, s16(0, 40, 240, 26)),
              (203, utf("这里是背包，物品分类放在上面。按5键，再按右键切换分类。") + s16(0)), wait_key(3), (202, b"")),
    "t2": tut((200, s16(2)), (201, s16(0, 40, 240, 150)), (203, utf("这里是剑魂，可以让星辰剑觉醒。按5键继续。") + s16(0)),
              wait_key(11), (202, b"")),
    "t3": tut((200, s16(1)), (200, s16(21)), (201, s16(0, 40, 240, 26)),
              (203, utf("选择配方，就可以合成物品。按5键继续。") + s16(0)), wait_key(10), (202, b"")),
    "t4": tut((200, s16(42)), (201, s16(0, 45, 240, 240)), (203, utf("这是世界地图，方向键可以移动它。按5键继续。") + s16(0)),
              wait_key(10), (202, b"")),
}

def make_menu_data():
    tuts = tutorials()
    for name in sorted(tuts):
        write(name, tuts[name])

# World map (/minimap, Painter.loadAssets): node box size, nodes (map id, centre x, y, label), links
MINIMAP = ((30, 16), [(1, 60, 40, "村庄"), (2, 170, 40, "树林"), (3, 170, 200, "山洞"), (4, 60, 400, "山顶")],
           [(0, 1, 0), (1, 2, 0), (2, 3, 1)])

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
        body, reach = ANIM_BOXES.get(sid, ((0, 0, 0, 0), {}))
        for ai, a in enumerate(anims):
            for fi, (cell, delay) in enumerate(a):
                hit = reach[ai][1] if ai in reach and reach[ai][0] == fi else (0, 0, 0, 0)
                out += struct.pack(">BB", delay, 1) + struct.pack(">hhhb", cell, dx, dy, 0)
                out += struct.pack(">hhhh", *body) + struct.pack(">hhhh", *hit)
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


def make_sms():
    """/sms.fs: zlib stream (GraphicsUtil.decompress) of: short count, short serviceCode, records."""
    out = struct.pack(">hh", len(SMS_ROWS), SMS_SERVICE_CODE)
    for title, url, desc, limit, price in SMS_ROWS:
        out += utf(title) + utf(url) + utf(desc) + struct.pack(">hh?", limit, price, False)
    write("sms.fs", zlib.compress(out, 9))


def archive(base, entries):
    """/<base>.idx + /<base>0.pkg (ImageArchive): short count, count x (UTF key, int size, int offset)."""
    index = struct.pack(">h", len(entries))
    pkg = bytearray()
    for key in sorted(entries):
        data = entries[key]
        index += utf(key) + struct.pack(">ii", len(data), len(pkg))
        pkg += data
    write(base + ".idx", index)
    write(base + "0.pkg", bytes(pkg))


def skill_record(name, desc):
    """ScriptEffect.readFrom: a skill without ops; its action is the hero's attack, no status effect."""
    out = b"\0" + utf(name) + utf(desc) + b"\0\0" + b"\0" + b"\0" + struct.pack(">hh", 0, 0)
    out += HERO_ATTACK + flag(False) + flag(False) + flag(False) + b"\0" + b"\0" + b"\0" + b"\0"
    return out


def hero_role():
    """role1.dat (Player.loadData)."""
    out = struct.pack(">hh", 0, len(HERO_STATS)) + b"".join(struct.pack(">hh", i, v) for i, v in HERO_STATS)
    out += struct.pack(">BB", 1, len(HERO_ACTIONS)) + b"".join(HERO_ACTIONS) + flag(False)
    out += struct.pack(">B", len(HERO_SKILLS)) + b"".join(skill_record(n, d) for n, d in HERO_SKILLS)
    out += b"\0" + struct.pack(">B", len(HERO_SLOTS)) + b"".join(skill_record(n, d) for n, d in HERO_SLOTS)
    return out + b"\0"


def unit_role(name, parts, stats, drops, triggers):
    """roleN.dat (Sprite.load)."""
    attack, gold, row = stats
    out = struct.pack(">h", 0) + utf(name) + parts[1] + parts[2] + parts[4] + parts[5] + parts[7]
    out += struct.pack(">hhhhhBhBhbb", 100, 0, attack, 0, 0, row, gold, 0, 0, 0, 0)
    out += struct.pack(">??????", True, False, True, True, True, False)   # visible canMove solid active blocking flipped
    out += parts[3] + struct.pack(">h", len(drops))
    for item, chance in drops:
        out += struct.pack(">hhhbb", item, 0, chance, 0, 0)
    out += struct.pack(">h", len(triggers))
    for conds, acts in triggers:
        out += struct.pack(">B", len(conds)) + b"".join(conds) + struct.pack(">B", len(acts)) + b"".join(acts)
    return out + struct.pack(">h", 0)                                      # no properties


def make_roles():
    entries = {"role1.dat": hero_role()}
    for key, role in ROLES.items():
        entries[key] = unit_role(*role)
    archive("role", entries)


def make_maps():
    """/map.idx + /map0.pkg (TileMap.loadMap): two layers (the overlay empty), tile types."""
    entries = {}
    for name, (sheet_id, rows) in MAPS.items():
        w, h = len(rows[0]), len(rows)
        out = utf(name) + struct.pack(">BBBh", 0, w, h, sheet_id)
        for x in range(w):
            for y in range(h):
                out += struct.pack(">BBB", TILES[rows[y][x]][0], 0, 0)
        out += struct.pack(">h", sheet_id) + b"\xff\xff\0" * (w * h)
        typed = [(x, y, TILES[rows[y][x]][1]) for y in range(h) for x in range(w) if TILES[rows[y][x]][1]]
        out += struct.pack(">hh", 0, len(typed)) + b"".join(struct.pack(">BBB", *t) for t in typed)
        entries[name] = out + b"\0" + flag(False)
    archive("map", entries)


def script_bytes(commands):
    """ScriptRunner: no labels, short count, count x (short length, byte opcode, operands)."""
    out = struct.pack(">hh", 0, len(commands))
    for op, operands in commands:
        out += struct.pack(">hB", 1 + len(operands), op) + operands
    return out


def make_scripts():
    table = scripts()
    write("ts1.dat", script_bytes(table.pop("ts1.dat")))
    archive("out", dict((k, script_bytes(v)) for k, v in table.items()))


def make_tables():
    """/item.dat, /quest.dat, /unit.dat, /minimap."""
    out = struct.pack(">hh", ITEM_ICONS, len(ITEMS))
    for i in sorted(ITEMS):
        typ, quality, level, name, desc, cell, price, effects = ITEMS[i]
        data = struct.pack(">h", len(effects))
        for eid, payload in effects:
            data += struct.pack(">hh", 2 + len(payload), eid) + payload
        out += struct.pack(">hbBh", i, typ, quality, level) + utf(name) + utf(desc)
        out += struct.pack(">BBiih", cell % 16 * 16, cell // 16 * 16, price, AWAKEN_COSTS.get(i, 0), len(data)) + data
    write("item.dat", out)
    write("quest.dat", quest_table())
    out = struct.pack(">hh", len(UNIT_STAGES[0]), len(UNIT_STAGES))
    for row in UNIT_STAGES:
        out += b"".join(struct.pack(">i", v) for v in row)
    write("unit.dat", out)
    (bw, bh), nodes, links = MINIMAP
    out = struct.pack(">bbh", bw, bh, len(nodes))
    for node, cx, cy, label in nodes:
        out += struct.pack(">hhh", node, cx, cy) + utf(label)
    out += struct.pack(">h", len(links)) + b"".join(struct.pack(">hhb", *l) for l in links)
    write("minimap", out)


def main():
    if not os.path.isdir(OUT):
        os.makedirs(OUT)
    make_font()
    make_images()
    make_texts()
    make_anims()
    make_links()
    make_midi()
    make_roles()
    make_maps()
    make_scripts()
    make_tables()
    make_menu_data()
    make_sms()


if __name__ == "__main__":
    main()
