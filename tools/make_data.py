#!/usr/bin/env python3
"""Writes every data file of the game into src/main/resources/ (run from the project root:
python3 tools/make_data.py). Python 3, standard library only.

Packs (read by ResourceLoader): /ma.pak (tables, title art), /co.pak (shared scripts and images),
/fs.pak (battle scripts), one pack per map (/town.pak, /wild.pak). Everything else is a plain JAR
resource. Images are placeholders: plain PNGs of the size and frame layout the code cuts from.
README.md, "Data files" and "Script format", describes the formats.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---- binary formats ----

def utf(s):
    """Java's DataOutputStream.writeUTF: u16 length, then modified UTF-8 (BMP text)."""
    out = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            out += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    return struct.pack('>H', len(out)) + bytes(out)


def pak(entries):
    """int n, then n times {UTF name, int length, bytes}."""
    out = bytearray(struct.pack('>i', len(entries)))
    for name, data in entries:
        out += utf(name) + struct.pack('>i', len(data)) + data
    return bytes(out)


def _chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, rgb=None):
    """An RGBA PNG: one opaque colour, None for fully transparent, or a list of colours for a
    row of equal frames side by side (tile sheets)."""
    frames = [bytes(c) + b'\xff' if c else b'\0\0\0\0' for c in (rgb if isinstance(rgb, list) else [rgb])]
    row = b''.join(frames[x * len(frames) // w] for x in range(w))
    return (b'\x89PNG\r\n\x1a\n'
            + _chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + _chunk(b'IDAT', zlib.compress((b'\0' + row) * h, 9))
            + _chunk(b'IEND', b''))


def midi():
    """Format 0, one track: tempo, program 0, middle C for a quarter note, end of track."""
    track = b'\0\xff\x51\x03\x07\xa1\x20\0\xc0\0\0\x90\x3c\x40\x60\x80\x3c\x40\0\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def table(rows):
    """A .tbd table: int n, then per row short c0, UTF name, shorts c1..c(C-1), UTF description.
    A row is (name, [c0 .. c(C-1)], description)."""
    out = bytearray(struct.pack('>i', len(rows)))
    for name, cols, desc in rows:
        out += struct.pack('>h', cols[0]) + utf(name)
        out += b''.join(struct.pack('>h', c) for c in cols[1:]) + utf(desc)
    return bytes(out)


def script(*records):
    """writeUTF records: the opcode char, then the operands separated by '|'."""
    return b''.join(utf(chr(r[0]) + '|'.join(str(x) for x in r[1:])) for r in records)


# ---- tables (ma.pak) ----

# spr.tbd, 9 columns: c0 id, c1 level, c2 HP, c3 MP, c4 speed (gauge fill per tick), c5 gauge cap,
# c6 reward (battle exp), c7 attack, c8 defence. Rows 0-2 the heroes, then NPCs and enemies.
SPR = [
    ('云飞', 1, 220, 80, 8, 100, 0, 28, 12, '青石村少年，使一柄长剑。'),
    ('青儿', 1, 160, 120, 10, 100, 0, 18, 8, '村中少女，懂些医术。'),
    ('石岩', 1, 300, 40, 6, 100, 0, 34, 18, '山中隐士，力大无穷。'),
    ('村长', 1, 100, 0, 1, 100, 0, 1, 1, '青石村的村长。'),
    ('铁匠', 1, 100, 0, 1, 100, 0, 1, 1, '打铁铺的师傅。'),
    ('掌柜', 1, 100, 0, 1, 100, 0, 1, 1, '药铺的掌柜。'),
    ('算命先生', 1, 100, 0, 1, 100, 0, 1, 1, '村口摆摊的算命先生。'),
    ('山狼', 1, 60, 0, 1, 100, 15, 22, 4, '北山的野狼。'),
    ('毒蛇', 1, 60, 0, 2, 100, 12, 26, 2, '草丛里的毒蛇。'),
    ('山妖', 5, 600, 200, 2, 100, 120, 35, 10, '盘踞北山的妖怪。'),
]
# An enemy acts each time its gauge fills (c4 per tick up to c5) and queued enemies act before
# the party, so enemies fill slowly enough to leave the party its turns.
ENEMIES = (7, 8, 9)
FIGURES = (0, 1, 2, 3, 4, 5, 6, 9)  # map figures /rN.png

# skill.tbd, 8 columns: c1 kind, c2 MP cost, c3 power (above 10000: percent of the caster's HP),
# c4 target (1 one, 2 all), c5 unused, c6 growth % per level (0 = fixed), c7 increment per level.
# Skills 0 and 1 act on the party (heals).
SKILL = [
    ('回春术', 10, 80, 1, 10, 5, '为一名同伴恢复气血。'),
    ('甘霖咒', 25, 60, 2, 10, 4, '为全体同伴恢复气血。'),
    ('落石术', 8, 60, 1, 8, 4, '召落石击打一名敌人。'),
    ('剑气', 6, 50, 1, 10, 4, '挥出一道剑气。'),
    ('冰心诀', 12, 70, 1, 8, 4, '寒气袭向一名敌人。'),
    ('裂地斩', 15, 90, 2, 8, 5, '劈裂大地，伤及全体敌人。'),
    ('流星剑', 20, 120, 1, 10, 6, '剑如流星。'),
    ('清风咒', 14, 60, 2, 0, 3, '狂风卷过全体敌人。'),
    ('雷击', 18, 110, 1, 8, 5, '引雷击敌。'),
    ('百花散', 24, 90, 2, 8, 5, '花雨纷飞，伤及全体敌人。'),
    ('火焰术', 16, 100, 1, 8, 5, '烈火焚身。'),
    ('山崩', 30, 130, 2, 8, 6, '山石崩落，伤及全体敌人。'),
    ('万剑诀', 40, 180, 2, 10, 8, '万剑齐发。'),
    ('定身法', 20, 80, 1, 0, 4, '令敌人动弹不得。'),
    ('天雷破', 35, 160, 1, 10, 8, '天雷轰顶。'),
    ('寒冰刺', 22, 120, 1, 8, 6, '冰刺穿心。'),
    ('烈焰阵', 28, 110, 2, 8, 6, '火阵困住全体敌人。'),
    ('迷魂咒', 20, 80, 1, 0, 4, '迷惑一名敌人。'),
    ('剑舞', 45, 200, 2, 10, 10, '剑光如舞。'),
    ('天地同寿', 60, 10200, 1, 0, 0, '以自身气血的两倍伤敌。'),
]

# arm.tbd, 13 columns. Equipment 0-44, id = owner*15 + slot*3 + tier:
# c1 slot (0 weapon, 1 head, 2 body, 3 feet, 4 charm), c2 owner (role, 9 = anyone), c3 skill (99 none),
# c4 set (the owner's set for the best tier, 9 none), c5 price, c6 level, c7 HP, c8 MP, c9 attack,
# c10 defence, c11 speed, c12 shop (3 first shop .. 1 last) and drop weight.
GEAR = [['剑', '盔', '甲', '靴', '玉佩'], ['笛', '簪', '衣', '鞋', '香囊'], ['斧', '冠', '铠', '履', '护符']]
TIERS = ['木', '铁', '玄']
GEAR_STATS = [  # per slot: (HP, MP, attack, defence, speed) for the three tiers
    [(0, 0, 8, 0, 0), (0, 0, 20, 0, 0), (0, 0, 40, 0, 0)],
    [(10, 0, 0, 3, 0), (30, 0, 0, 8, 0), (60, 0, 0, 15, 0)],
    [(0, 0, 0, 5, 0), (0, 0, 0, 12, 0), (20, 0, 0, 25, 0)],
    [(0, 0, 0, 2, 0), (0, 0, 0, 5, 0), (0, 0, 0, 10, 1)],
    [(10, 10, 0, 0, 0), (20, 30, 0, 0, 0), (50, 60, 0, 0, 0)],
]
GEAR_SKILL = [6, 9, 11]  # skill of each owner's best weapon
# Items 45-68: (name, c1 use kind, c2 buff turns, c4 item shop level (9 not sold), c5 price,
# c7 HP, c8 MP, c9 attack %, c10 defence %, c11 speed, c12 drop weight, description).
# Kinds: 5 HP, 6 MP, 7 both, 8-10 battle buff attack/defence/speed, 11-15 growth HP/MP/attack/
# defence/speed, 16/17 revive, 18 field charm (no encounters), 19 battle smoke (flee), 20 key item.
ITEMS = [
    ('止血草', 5, 0, 0, 30, 100, 0, 0, 0, 0, 5, '恢复气血100。'),
    ('金创药', 5, 0, 1, 120, 300, 0, 0, 0, 0, 3, '恢复气血300。'),
    ('大还丹', 5, 0, 2, 400, 800, 0, 0, 0, 0, 1, '恢复气血800。'),
    ('清心散', 6, 0, 0, 40, 0, 50, 0, 0, 0, 5, '恢复灵力50。'),
    ('凝神丹', 6, 0, 1, 150, 0, 150, 0, 0, 0, 3, '恢复灵力150。'),
    ('玉露丸', 6, 0, 2, 450, 0, 400, 0, 0, 0, 1, '恢复灵力400。'),
    ('百草膏', 7, 0, 0, 150, 200, 100, 0, 0, 0, 2, '恢复气血200、灵力100。'),
    ('续命露', 7, 0, 2, 800, 600, 300, 0, 0, 0, 1, '恢复气血600、灵力300。'),
    ('虎力散', 8, 3, 0, 80, 0, 0, 30, 0, 0, 2, '战斗中攻击提升三成，持续3回合。'),
    ('金刚散', 9, 3, 0, 80, 0, 0, 0, 30, 0, 2, '战斗中防御提升三成，持续3回合。'),
    ('疾风散', 10, 3, 1, 100, 0, 0, 0, 0, 2, 2, '战斗中速度提升，持续3回合。'),
    ('仙桃', 11, 0, 9, 0, 20, 0, 0, 0, 0, 1, '气血上限+20。'),
    ('灵芝', 12, 0, 9, 0, 0, 10, 0, 0, 0, 1, '灵力上限+10。'),
    ('熊胆', 13, 0, 9, 0, 0, 0, 3, 0, 0, 1, '攻击+3。'),
    ('龟甲', 14, 0, 9, 0, 0, 0, 0, 3, 0, 1, '防御+3。'),
    ('飞羽', 15, 0, 9, 0, 0, 0, 0, 0, 1, 1, '速度+1。'),
    ('回魂香', 16, 0, 0, 200, 0, 0, 0, 0, 0, 1, '救醒一名同伴。'),
    ('还魂丹', 17, 0, 2, 1000, 0, 0, 0, 0, 0, 1, '救醒一名同伴并恢复气血。'),
    ('驱魔香', 18, 0, 1, 150, 0, 0, 0, 0, 0, 1, '一段时间内不遇敌。'),
    ('烟雾弹', 19, 0, 0, 60, 0, 0, 0, 0, 0, 2, '战斗中必定逃脱。'),
    ('村长的信', 20, 0, 9, 0, 0, 0, 0, 0, 0, 0, '村长写给山神庙的信。'),
    ('山神令', 20, 0, 9, 0, 0, 0, 0, 0, 0, 0, '山妖留下的令牌。'),
    ('铜钥匙', 20, 0, 9, 0, 0, 0, 0, 0, 0, 0, '一把旧铜钥匙。'),
    ('护身符', 20, 0, 9, 0, 0, 0, 0, 0, 0, 0, '算命先生给的护身符。'),
]


def arm_rows():
    rows = []
    for owner in range(3):
        for slot in range(5):
            for tier in range(3):
                i = len(rows)
                hp, mp, atk, dfn, spd = GEAR_STATS[slot][tier]
                skill = GEAR_SKILL[owner] if slot == 0 and tier == 2 else 99
                cols = [i, slot, owner, skill, owner if tier == 2 else 9, [100, 400, 1200][tier] + 20 * slot,
                        [1, 5, 10][tier], hp, mp, atk, dfn, spd, 3 - tier]
                rows.append((TIERS[tier] + GEAR[owner][slot], cols, '%s的装备。' % SPR[owner][0]))
    for name, kind, turns, shop, price, hp, mp, atk, dfn, spd, weight, desc in ITEMS:
        rows.append((name, [len(rows), kind, turns, 99, shop, price, 0, hp, mp, atk, dfn, spd, weight], desc))
    return rows


# ---- maps ----
# One character per tile: (base code, overlay code), code = frame + 1 of the map's tile sheet,
# base 0 = blocked. Frames: 0 grass, 1 path, 2 wall, 3 exit, 4 chest, 5 open chest, 6 shrine, 7 stele.
TILES = [(60, 140, 60), (180, 150, 90), (90, 90, 90), (220, 200, 80),
         (150, 90, 30), (100, 60, 20), (200, 60, 60), (160, 160, 200)]
LEGEND = {'#': (0, 3), '.': (1, 0), ':': (2, 0), 'E': (2, 4), 'C': (2, 5), 'S': (2, 7), 'G': (2, 8)}

TOWN = """\
####################
#########EE#########
#........::........#
#.####...::...####.#
#.####...::...####.#
#.####...::...####.#
#........::........#
#........::........#
#........::........#
#........::........#
#........::........#
#........::........#
#.###....::....###.#
#.###....::....###.#
#........::........#
#........::........#
#........::........#
#........::........#
#........::........#
#........::........#
#........::........#
#........::........#
#........::........#
#.C......::........#
#........::........#
####################"""

WILD = """\
####################
#..................#
#..................#
#.S......::........#
#........::........#
#...##...::...##...#
#...##...::...##...#
#........::........#
#........::........#
#.##.....::.....##.#
#.##.....::.....##.#
#........::........#
#........::........#
#........::........#
#...##...::...##...#
#...##...::...##...#
#........::........#
#........::........#
#........::........#
#........::........#
#........::........#
#........::........#
#.....G..::........#
#........::........#
#########EE#########
####################"""


def map_file(art, triggers):
    """enterMap's format: s8 cols, rows, tileW, tileH; per cell (row-major) s8 base, s8 overlay;
    s8 N; N x {s8 hi, u8 lo of the tile index row*cols+col, s8 len, name}; s8 mapLayers.
    triggers maps a tile character to the script its tiles run (name without the leading '/')."""
    lines = art.split('\n')
    out = bytearray((len(lines[0]), len(lines), 16, 16))
    names = []
    for y, line in enumerate(lines):
        for x, ch in enumerate(line):
            out += bytes(LEGEND[ch])
            if ch in triggers:
                names.append((y * len(line) + x, triggers[ch].encode()))
    out.append(len(names))
    for index, name in names:
        out += struct.pack('>hb', index, len(name)) + name
    return bytes(out + b'\2')


# ---- scripts ----
# Opcodes (GameCanvas.stepScript); tile positions are (column, row) of the figure's top-left tile,
# whose feet stand one row lower.
TALK, MSG, BATTLE, LOADED, LOADING, RUN, SET, IF, ITEM, LEARN, MONEY, PARTY, UNIT, REMOVE, WALK, \
    PAN, CELL, UNTRIGGER, PLACE, CHOICE, SHOP, ENDING, TITLE, EQUIP, END, QUEST, TIMER, ENCOUNTER, \
    ENTER, TOOL = range(1, 31)


def npc(kind, x, y, script):
    return (UNIT, kind, 1, x, y, 0, 1, script, SPR[kind][0], 1)


CO_SCRIPTS = {  # shared, in /co.pak; every script that enters a map is here (a save reruns it)
    '/start.s': [(LOADING, '青石村'), (QUEST, 0), (RUN, '/town.s')],
    '/town.s': [(LOADING, '青石村'), (ENTER, '/town.m'), (PLACE, 9, 21), (RUN, '/town0.s')],
    '/town_b.s': [(LOADING, '青石村'), (ENTER, '/town.m'), (PLACE, 9, 2), (RUN, '/town0.s')],
    '/wild.s': [(LOADING, '北山'), (ENTER, '/wild.m'), (PLACE, 9, 21), (RUN, '/wild0.s')],
    '/notime.s': [(SET, 'f4', 0), (MSG, '时辰已过，山神庙的门关上了。', 0), (END,)],
    '/end.s': [(MSG, '北山的妖气散去了，青石村又恢复了平静。', 0), (MSG, '全剧终', 0), (TITLE,)],
}
TOWN_SCRIPTS = {
    '/town0.s': [npc(3, 12, 8, '/elder.s'), npc(4, 3, 13, '/smith.s'), npc(5, 16, 13, '/drug.s'),
                 npc(6, 15, 19, '/fortune.s'), (IF, 'R1', 0, '/town1.s'), (RUN, '/town2.s')],
    '/town1.s': [npc(1, 4, 19, '/qing.s'), (RUN, '/town2.s')],
    '/town2.s': [(IF, 'f2', 1, '/town3.s'), (RUN, '/town4.s')],
    '/town3.s': [(CELL, 1, 2, 23, 6), (UNTRIGGER, 2, 23), (RUN, '/town4.s')],
    '/town4.s': [(ENCOUNTER, 0, 1, 7), (LOADED,), (IF, 'f1', 0, '/intro.s'), (END,)],
    '/intro.s': [(SET, 'f1', 1), (TALK, '云飞', '总算回到青石村了。离家三年，村口的老槐树还是老样子，不知村长和青儿都还好吗？'),
                 (WALK, 0, 1, 2), (PAN, 0, -96, 4), (UNIT, 9, 3, 9, 3, 0, 1, '', '山妖', 1),
                 (MSG, '村北就是北山，隐隐有一股妖气。', 0), (WALK, 6, 4, 4), (REMOVE, 6),
                 (MSG, '一道黑影闪过，消失在山林之中。', 1500),
                 (PAN, 0, 96, 4), (TALK, '云飞', '先去见村长吧。'), (END,)],  # the demon is unit 6: R1 is 0 here
    '/elder.s': [(IF, 'plot', 2, '/elder2.s'), (IF, 'plot', 1, '/elder1.s'),
                 (TALK, '村长', '云飞，北山近来妖气冲天，你去查个明白。'),
                 (TALK, '村长', '这把木剑和些盘缠你拿去，路上小心。'),
                 (MONEY, 200), (ITEM, 45), (ITEM, 45), (ITEM, 0), (EQUIP, 0, 0, 0),
                 (LEARN, 0, 0), (LEARN, 0, 3), (TOOL, 0), (MSG, '学会了寻踪觅影（#键）', 1000), (SET, 'plot', 1),
                 (QUEST, 5), (END,)],
    '/elder1.s': [(TALK, '村长', '北山就在村子北边，多带些药再去。'), (END,)],
    '/elder2.s': [(TALK, '村长', '好孩子，你为村子立了大功！'), (QUEST, 7), (IF, 'R1', 2, '/part.s'),
                  (RUN, '/ending.s')],
    '/part.s': [(TALK, '青儿', '云飞哥，我就留在村里了。'), (PARTY, 1, 0), (RUN, '/ending.s')],
    '/ending.s': [(ENDING,)],
    '/smith.s': [(TALK, '铁匠', '上好的兵器，看看吧。'), (SHOP, 0, 0), (END,)],
    '/drug.s': [(IF, 'f6', 0, '/drug1.s'), (TALK, '掌柜', '药材齐全，童叟无欺。'), (SHOP, 1, 0), (END,)],
    '/drug1.s': [(SET, 'f6', 1), (TALK, '掌柜', '北山山神庙旁长着灵芝，能替我采些来吗？'), (QUEST, 100),
                 (SHOP, 1, 0), (END,)],
    '/fortune.s': [(TALK, '算命先生', '小兄弟，抽一支签吧？'),
                   (CHOICE, '/fortune2.s', '随便看看', '求上上签（付费）'), (END,)],
    '/fortune2.s': [(IF, 'right', 1, '/fortune3.s'), (TALK, '算命先生', '缘分未到，改日再来。'), (END,)],
    '/fortune3.s': [(TALK, '算命先生', '上上签！此去北山必定顺利。'), (ITEM, 68), (MONEY, 500), (END,)],
    '/qing.s': [(IF, 'plot', 0, '/qing0.s'), (TALK, '青儿', '我和你一起去北山！'), (PARTY, 1, 1),
                (LEARN, 1, 0), (LEARN, 1, 4), (LEARN, 1, 7), (TOOL, 1), (MSG, '青儿会使奇门遁甲（*键）', 1000), (END,)],
    '/qing0.s': [(TALK, '青儿', '村长在找你呢，快去吧。'), (END,)],
    '/chest.s': [(IF, 'f2', 1, '/chest0.s'), (ITEM, 53), (MONEY, 100), (SET, 'f2', 1),
                 (CELL, 1, 2, 23, 6), (UNTRIGGER, 2, 23), (END,)],
    '/chest0.s': [(MSG, '箱子是空的。', 1000), (END,)],
}
WILD_SCRIPTS = {
    '/wild0.s': [(IF, 'R2', 0, '/wild1.s'), (RUN, '/wild2.s')],
    '/wild1.s': [npc(2, 16, 11, '/hermit.s'), (RUN, '/wild2.s')],
    '/wild2.s': [(IF, 'plot', 1, '/wild3.s'), (RUN, '/wild4.s')],
    '/wild3.s': [npc(9, 9, 3, '/boss.s'), (RUN, '/wild4.s')],
    '/wild4.s': [(ENCOUNTER, 30, 10, '7,8'), (LOADED,), (END,)],
    '/hermit.s': [(IF, 'plot', 0, '/hermit0.s'), (TALK, '石岩', '北山的妖怪？我随你去！'), (PARTY, 2, 1),
                  (IF, 'R1', 2, '/hermit1.s'), (END,)],
    '/hermit0.s': [(TALK, '石岩', '年轻人，先去见你们村长吧。'), (END,)],
    '/hermit1.s': [(LEARN, 2, 2), (LEARN, 2, 5), (END,)],
    '/boss.s': [(IF, 'plot', 2, '/boss0.s'), (TALK, '山妖', '哪来的娃娃，敢闯我北山！'),
                # self-heal of 150 once below 1/3 HP, 火焰术 for 45 in 30% of its turns, drops 山神令
                (BATTLE, 9, 1, '/boss1.s', '/boss2.s', '/bosswin.s', 0, 1, 150, 1, 10, 30, 45, 0, 0, 66)],
    '/boss0.s': [(MSG, '山妖已经逃得无影无踪。', 1500), (END,)],
    '/bosswin.s': [(TALK, '云飞', '山妖逃走了，快回村禀报村长！'), (SET, 'plot', 2), (QUEST, 6), (END,)],
    '/gate.s': [(IF, 'f3', 1, '/gate0.s'), (TALK, '云飞', '石碑上写着：限时赶到山神庙者，可得山神赐福。'),
                (SET, 'f4', 1), (TIMER, 150), (END,)],
    '/gate0.s': [(END,)],
    '/shrine.s': [(IF, 'f4', 1, '/shrine1.s'), (MSG, '山神庙的大门紧闭着。', 1500), (END,)],
    '/shrine1.s': [(TIMER, 0), (SET, 'f4', 0), (SET, 'f3', 1), (MSG, '及时赶到！山神赐福。', 1500),
                   (ITEM, 57), (ITEM, 58), (END,)],
}
FS_SCRIPTS = {  # battle scripts in /fs.pak: before the first command menu, and the boss's low-HP line
    '/boss1.s': [(TALK, '山妖', '来得正好，拿你祭山！', -1), (END,)],
    '/boss2.s': [(TALK, '山妖', '可恶，我还会回来的！', -1), (END,)],
}


def scripts(named):
    return [(name, script(*records)) for name, records in named.items()]


# ---- images: (name, width, height, colour or None for transparent) ----
BLUE, WHITE, GREY, RED, GOLD = (40, 60, 120), (240, 240, 240), (128, 128, 128), (200, 40, 40), (230, 190, 60)
MA_IMAGES = [
    ('/qq.png', 120, 60, WHITE), ('/ui.png', 240, 320, BLUE), ('/me.png', 240, 320, BLUE),
    ('/font.png', 184, 142, GOLD),      # title: 8 columns of 23 x 142
    ('/font2.png', 120, 20, WHITE), ('/mm.png', 96, 120, GOLD),  # mm: 6 stacked panels of 96 x 20
    ('/zhou1.png', 8, 32, RED), ('/zhou2.png', 6, 16, RED), ('/ad.png', 12, 8, WHITE),
    ('/back.png', 30, 14, WHITE),
]
CO_IMAGES = [
    ('/biao.png', 60, 16, GOLD), ('/mission.png', 60, 16, GOLD), ('/ad.png', 12, 8, WHITE),
    ('/arm.png', 128, 144, GREY),       # item icons: 8 x 9 icons of 16 x 16, icon n at (n % 8, n / 8)
    ('/hp.png', 40, 6, RED), ('/h1.png', 6, 6, WHITE), ('/h2.png', 6, 6, GOLD),
] + [('/mg%s.png' % n, 32, 32, WHITE) for n in
     '01 02 3 41 42 5 6 7 71 81 82 83 84 11 12 13 14 15 151 152 16 19 182 183'.split()]
JAR_IMAGES = [
    ('/dark.png', 240, 320, None), ('/dark2.png', 240, 320, None),
    ('/pmbg.png', 16, 16, GREY),        # 9-patch: corners are the 8 x 8 quarters
    ('/menurect.png', 16, 8, GREY), ('/fightbox.png', 16, 8, GREY),  # frame: left half corner, right half edge
    ('/pm.png', 16, 16, GREY), ('/loading.png', 6, 12, GOLD),
    ('/rr0.png', 75, 129, RED),         # hero in disguise: 3 x 3 frames of 25 x 43
    ('/glass.png', 12, 12, WHITE),
    ('/gm.png', 164, 32, GREY),         # 5 tab icons of 32 px with 1 px gaps
    ('/gmt.png', 32, 60, WHITE), ('/gmk.png', 34, 12, GOLD),  # gmt: 5 stacked tab labels
    ('/armf.png', 20, 20, GREY), ('/wxjs.png', 40, 40, GREY),
    ('/menuname.png', 48, 48, WHITE),   # 3 stacked role names
    ('/menudata.png', 36, 84, WHITE),   # 7 stacked stat labels
    ('/fface.png', 32, 128, GOLD),      # 4 stacked faces: the 3 roles and an empty one
    ('/fightmenu.png', 36, 19, GREY), ('/up.png', 9, 6, WHITE),
    ('/actArrow_1.png', 9, 6, GOLD), ('/actArrow_2.png', 9, 6, WHITE),
    ('/t0.png', 40, 40, GREY), ('/t1.png', 40, 40, GREY), ('/t2.png', 40, 40, GREY),
    ('/sd.png', 16, 16, GOLD), ('/money.png', 16, 16, GOLD),
    ('/num1_1.png', 60, 8, WHITE), ('/num1_2.png', 6, 8, WHITE),  # digit strips: 10 glyphs
    ('/num2_1.png', 50, 7, WHITE), ('/num2_2.png', 5, 7, WHITE), ('/num3.png', 5, 7, WHITE),
] + [('/armrole%d.png' % i, 48, 72, GREY) for i in range(3)] \
  + [('/r%d.png' % i, 54, 108, RED if i < 3 else BLUE) for i in FIGURES] \
  + [('/act_%d_%d.png' % (i, j), 32, 48, RED) for i in (1, 2, 3) for j in (1, 2, 3, 4)] \
  + [('/e%d%s.png' % (i, part), 48, 48, None if part else GREY) for i in ENEMIES for part in ('', 'a', 'w')]


def images(spec):
    return [(name, png(w, h, rgb)) for name, w, h, rgb in spec]


def main():
    os.makedirs(OUT, exist_ok=True)
    tiles = png(16 * len(TILES), 16, TILES)
    files = {
        '/ma.pak': pak([('/arm.tbd', table(arm_rows())),
                        ('/spr.tbd', table([(r[0], [i] + list(r[1:9]), r[9]) for i, r in enumerate(SPR)])),
                        ('/skill.tbd', table([(r[0], [i, 0, r[1], r[2], r[3], 0, r[4], r[5]], r[6])
                                              for i, r in enumerate(SKILL)]))] + images(MA_IMAGES)),
        '/co.pak': pak(scripts(CO_SCRIPTS) + images(CO_IMAGES)),
        '/fs.pak': pak(scripts(FS_SCRIPTS)),
        '/town.pak': pak([('/town.m', map_file(TOWN, {'E': 'wild.s', 'C': 'chest.s'})), ('/town.png', tiles)]
                         + scripts(TOWN_SCRIPTS)),
        '/wild.pak': pak([('/wild.m', map_file(WILD, {'E': 'town_b.s', 'S': 'shrine.s', 'G': 'gate.s'})),
                          ('/wild.png', tiles)] + scripts(WILD_SCRIPTS)),
        '/main.mid': midi(), '/ft.mid': midi(),
    }
    files.update(images(JAR_IMAGES))
    for name, data in files.items():
        with open(os.path.join(OUT, name[1:]), 'wb') as f:
            f.write(data)
    print('%d files in %s' % (len(files), os.path.normpath(OUT)))


if __name__ == '__main__':
    main()
