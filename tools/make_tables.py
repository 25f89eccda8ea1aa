#!/usr/bin/env python3
"""Writes the ten data tables (*.tbd) into src/main/resources/.

Each file is a big-endian int record count followed by the records, in the exact field order
the loaders in GameCanvas read them (DataInputStream: S = short, I = int, B = byte,
U = writeUTF string). Run: python3 tools/make_tables.py
"""
import os, struct

# script.tbd: script variable names. The engine writes CHOICE, KEY, POSX, POSY, LV, MONEY
# and ISMISSION; the rest are story flags for the scripts.
VARS = ["CHOICE", "KEY", "POSX", "POSY", "LV", "MONEY", "ISMISSION",
        "STEP", "TALK", "BOX1", "BOX2", "BOSS", "QUEST", "RAND"]

# npc.tbd: id, name, imageName, talkText, kind(B), script, facing(B)
# rows 0-3 are the party roles (0 = hero); kind 0 hero, 1 talkable, 2 monster
NPCS = [
    (0, "林风", "hero", "", 0, "", 1),
    (1, "苏雪", "npc01", "", 1, "", 1),
    (2, "石头", "npc01", "", 1, "", 1),
    (3, "青儿", "npc01", "", 1, "", 1),
    (4, "村长", "npc01", "年轻人，山里不太平啊。", 1, "/npc01.s", 1),
    (5, "宝箱", "box", "", 1, "/box01.s", 1),
    (6, "野狼", "monster01", "", 2, "/monster01.s", 1),
    (7, "山贼头目", "monster01", "", 2, "/boss01.s", 1),
]

# fightnpc.tbd: id, name, growthId, effectSprite("null" = none), hp(I), mp, attack, defense,
# hit, dodge, speed, crit, spriteA, spriteB, spriteC, skillChance, skillId
# 0-3 party roles, 4-6 battle sprites of roles 0-2, 7+ enemies
F = "hero_f"
FIGHTERS = [
    (0, "林风", 0, "null", 120, 40, 18, 8, 10, 6, 12, 5),
    (1, "苏雪", 1, "null", 90, 70, 12, 6, 18, 10, 14, 5),
    (2, "石头", 2, "null", 160, 20, 22, 12, 6, 4, 8, 8),
    (3, "青儿", 3, "null", 100, 50, 15, 7, 14, 12, 16, 6),
    (4, "林风", 0, "null", 120, 40, 18, 8, 10, 6, 12, 5),
    (5, "苏雪", 1, "null", 90, 70, 12, 6, 18, 10, 14, 5),
    (6, "石头", 2, "null", 160, 20, 22, 12, 6, 4, 8, 8),
    (7, "野狼", 4, "null", 60, 0, 14, 4, 5, 8, 15, 5, 20, 14),
    (8, "山贼", 4, "null", 90, 20, 16, 6, 6, 5, 10, 5, 25, 8),
    (9, "山贼头目", 5, "null", 400, 100, 25, 12, 12, 8, 12, 10, 30, 9),
]

# lvup.tbd: id, name, hp, mp, attack, defense, hit, dodge, speed, crit growth per level,
# equipment types the role may wear (0 clothes, 1 sword, 2 blade)
GROWTH = [
    (0, "林风", 20, 6, 3, 2, 2, 1, 1, 0, "0,1,2"),
    (1, "苏雪", 14, 10, 2, 1, 3, 2, 2, 0, "0,1"),
    (2, "石头", 26, 3, 4, 3, 1, 1, 1, 0, "0,2"),
    (3, "青儿", 16, 8, 2, 2, 2, 2, 2, 0, "0,1,2"),
    (4, "小怪", 12, 2, 2, 1, 1, 1, 1, 0, "0"),
    (5, "头目", 40, 10, 3, 2, 2, 1, 1, 0, "0"),
]

# skill.tbd: name, kind (0 physical, 1 magic, 2 heal, 3 buff, 4 revive),
# targetType (0 single, 1 all, 2 self), basePower, mpCost, scalePercent; sprite "skill01".
# Ids 0-7 play on the caster, the prepareSkill groups fix which ids hit one or all targets.
# 0/2 restore mp, 3 defense, 4 dodge, 5/6 hit, 7 crit buff (by id, see BattleScreen).
SKILLS = [
    ("调息", 3, 2, 20, 0, 10), ("疗伤", 2, 0, 40, 8, 50), ("聚气", 3, 0, 30, 0, 10),
    ("金钟罩", 3, 2, 10, 10, 50), ("凌波微步", 3, 2, 30, 8, 0), ("鹰眼", 3, 2, 20, 6, 0),
    ("明镜", 3, 2, 40, 10, 0), ("迷踪", 3, 2, 15, 8, 0),
    ("重击", 0, 0, 20, 5, 120), ("横扫千军", 0, 1, 10, 12, 80), ("剑气", 1, 0, 30, 10, 100),
    ("烈火掌", 1, 1, 20, 16, 80), ("狂风", 1, 1, 15, 10, 90), ("回春术", 4, 0, 0, 30, 0),
    ("撕咬", 0, 0, 10, 0, 110),
]
SINGLE = [15, 16, 17, 18, 20, 21, 23, 24, 25, 26, 27, 32, 34, 36, 37, 38, 40]
for i in range(15, 43):
    one = i in SINGLE
    SKILLS.append(("%s%d" % ("连击" if one else "群攻", i), i % 2, 0 if one else 1,
                   10 + i, 6 + i // 4, 100 if one else 70))

# equip.tbd: name, slot (0 weapon, 1 clothes), category (0 plain .. 3 best, 4 suit record),
# requiredLevel, equipType (0 clothes, 1 sword, 2 blade), suitId, martialType (2 sword,
# 3 blade), hp, mp, attack, defense, hit, dodge, speed, crit, price, description
# (a suit record lists its part ids instead)
SWORDS = ["木剑", "铁剑", "青钢剑", "松纹剑", "龙泉剑", "秋水剑", "紫电剑", "玄铁剑", "越女剑"]
BLADES = ["柴刀", "朴刀", "钢刀", "鬼头刀", "雁翎刀", "九环刀", "斩马刀", "赤霄刀"]
CLOTHES = ["布衫", "麻衣", "皮甲", "棉袍", "藤甲", "锁子甲", "锦袍", "鱼鳞甲",
           "软猬甲", "玄武甲", "云纹袍", "金丝甲", "天蚕衣", "紫绶袍", "乌金甲", "龙鳞甲"]
EQUIPS = []
for i in range(17):
    lv = 1 + i // 2 * 3
    if i % 2 == 0:
        EQUIPS.append((SWORDS[i // 2], 0, (i // 6), lv, 1, 0, 2, 0, 0, 8 + 6 * i, 0, 4 + i, 0, 0, 2,
                       60 + 80 * i, "轻灵的剑，宜使剑法。"))
    else:
        EQUIPS.append((BLADES[i // 2], 0, (i // 6), lv, 2, 0, 3, 0, 0, 10 + 7 * i, 0, 0, 0, 0, 3,
                       60 + 80 * i, "沉重的刀，宜使刀法。"))
for i in range(16):
    EQUIPS.append((CLOTHES[i], 1, i // 6, 1 + i * 3, 0, 0, 0, 20 + 15 * i, 0, 0, 4 + 3 * i, 0, i // 2,
                   0, 0, 50 + 70 * i, "护身的衣甲。"))
EQUIPS += [
    ("青锋套装", 0, 4, 1, 0, 0, 0, 50, 20, 15, 10, 0, 0, 0, 5, 0, "38,39"),       # 33 suit
    ("布衣", 1, 0, 1, 0, 0, 0, 10, 0, 0, 2, 0, 0, 0, 0, 20, "粗布做的衣服。"),   # 34 start
    ("护心甲", 1, 1, 3, 0, 0, 0, 40, 0, 0, 10, 0, 0, 0, 0, 300, "胸前缀着铜镜。"),
    ("侠客衣", 1, 1, 6, 0, 0, 0, 60, 10, 0, 14, 0, 3, 2, 0, 600, "江湖侠客常穿。"),
    ("夜行衣", 1, 2, 9, 0, 0, 0, 50, 0, 0, 12, 0, 8, 4, 0, 900, "轻便的黑衣。"),
    ("青锋剑", 0, 3, 5, 1, 33, 2, 0, 0, 30, 0, 5, 0, 0, 4, 1500, "青锋套装之一。"),
    ("青锋袍", 1, 3, 5, 0, 33, 0, 60, 0, 0, 18, 0, 4, 0, 0, 1500, "青锋套装之一。"),
    ("精钢刀", 0, 1, 4, 2, 0, 3, 0, 0, 26, 0, 0, 0, 0, 4, 500,
     "精钢打造的刀，刀身厚重，刃口锋利。相传出自青石村老铁匠之手：他年轻时在京城兵器坊做工，"
     "晚年回乡只打了这一批刀便封炉不干。刀柄缠着旧麻绳，刀鞘上刻着一个小小的“石”字。"
     "用过的人都说，握住它时能感到一股沉稳的力道，仿佛老铁匠仍站在身后。"),   # 40
]
# the hero's first sword is his master's keepsake: price 0, so shops refuse it
EQUIPS[0] = EQUIPS[0][:15] + (0, "师父留下的木剑，不能出售。")

# item.tbd: name, kind (0 restore, 1 revive, 2 quest item), target (0 one, 1 party),
# hpPoints, hpPercent, mpPoints, mpPercent, price, text
ITEMS = [
    ("金疮药", 0, 0, 50, 0, 0, 0, 20, "常见的伤药。"),
    ("止血散", 0, 0, 120, 0, 0, 0, 50, "止血生肌。"),
    ("大还丹", 0, 0, 0, 30, 0, 0, 150, "按生命上限回复。"),
    ("清心丹", 0, 0, 0, 0, 40, 0, 30, "回复内力。"),
    ("回气散", 0, 0, 0, 0, 100, 0, 80, "回复大量内力。"),
    ("九花玉露", 0, 1, 80, 0, 0, 0, 200, "全队回复生命。"),
    ("天王保心丹", 0, 1, 0, 30, 0, 20, 500, "全队回复生命和内力。"),
    ("人参", 0, 0, 200, 0, 50, 0, 300, "百年老参。"),
    ("还魂丹", 1, 0, 0, 0, 0, 0, 400, "战斗中复活倒下的同伴。"),
    ("百草丹", 0, 1, 0, 0, 60, 0, 250, "全队回复内力。"),
    ("狼牙", 2, 0, 0, 0, 0, 0, 0, "野狼的牙齿，村长要的东西。"),
]

# mission.tbd: title, type (1 collect, 2 kill), description, requirements ("null" or pairs
# id,count), rewardExp(I), rewardGold(I), rewardItems (pairs), rewardEquips (ids)
MISSIONS = [
    ("狼患", 1, "村长托你带回三颗狼牙。", "10,3", 400, 200, "0,3", "35,38,39"),
]

# getchance.tbd: enemy (fightnpc id), levelBlock ((level-1)/5), items (pairs id,percent),
# equips (pairs id,percent; weights for a map boss), gold
CHANCES = [
    (7, 0, "0,30,10,60", "2,5,17,5", 15),
    (7, 1, "1,30,10,60", "4,5,19,5", 30),
    (8, 0, "0,40,3,20", "1,8,18,8", 40),
    (8, 1, "1,40,4,20", "3,8,20,8", 60),
    (9, 0, "2,100,8,50", "38,50,39,50", 300),
    (9, 1, "2,100,8,50", "38,50,39,50", 500),
]

# kungfu.tbd: name, type (0 内功, 1 轻功, 2 外功), per-level attack, defense, speed, hit,
# dodge, life, mana, crit, requiredWeapon (Equip martialType; 0 any, 1 bare hands),
# skills "level,skillId,..." (level 1 pair unlocked at once), description.
# The new game gives arts 0, 4 and 14.
ARTS = [
    ("吐纳心法", 0, 0, 1, 0, 0, 0, 10, 5, 0, 0, "1,0,3,3,6,2", "入门内功，调息养气。"),
    ("回春诀", 0, 0, 0, 0, 0, 0, 5, 10, 0, 0, "1,1,5,13", "医家内功，可疗伤救人。"),
    ("金刚诀", 0, 0, 3, 0, 0, 0, 15, 0, 0, 0, "1,3", "横练功夫，刀枪难入。"),
    ("玄天功", 0, 2, 0, 0, 0, 0, 0, 8, 1, 0, "1,5,4,6", "道家内功，耳聪目明。"),
    ("踏雪无痕", 1, 0, 0, 2, 0, 2, 0, 0, 0, 0, "1,4,4,7", "入门轻功，身轻如燕。"),
    ("梯云纵", 1, 0, 0, 3, 0, 0, 0, 0, 0, 0, "1,4", "纵跃如飞。"),
    ("八步赶蝉", 1, 0, 0, 0, 1, 3, 0, 0, 0, 0, "1,7", "步法灵动。"),
    ("神行百变", 1, 0, 0, 2, 0, 2, 0, 0, 1, 0, "1,4,5,7", "变幻莫测的身法。"),
    ("凌虚步", 1, 0, 0, 2, 1, 1, 0, 0, 0, 0, "1,5", "踏虚而行。"),
    ("燕子抄水", 1, 0, 0, 1, 0, 2, 0, 0, 0, 0, "1,6", "贴水而飞。"),
    ("五虎断门刀", 2, 3, 0, 0, 0, 0, 0, 0, 0, 3, "1,8,4,9", "刀法，需持刀。"),
    ("狂风刀法", 2, 4, 0, 0, 0, 0, 0, 0, 1, 3, "1,12,5,11", "刀法，需持刀。"),
    ("罗汉拳", 2, 2, 1, 0, 0, 0, 0, 0, 0, 1, "1,8,3,9", "拳法，空手可用。"),
    ("青锋剑法", 2, 3, 0, 0, 2, 0, 0, 0, 0, 2, "1,10,4,11", "剑法，需持剑。"),
    ("基础武艺", 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, "1,8,3,9", "人人可学的拳脚功夫。"),
]


def utf(s):
    b = s.replace("\0", "\uffff").encode("utf-8").replace("\uffff".encode("utf-8"), b"\xc0\x80")
    return struct.pack(">H", len(b)) + b


def pack(fmt, *vals):
    out = b""
    for f, v in zip(fmt, vals):
        out += utf(v) if f == "U" else struct.pack(">" + {"S": "h", "I": "i", "B": "b"}[f], v)
    return out


def table(name, fmt, rows):
    data = struct.pack(">i", len(rows)) + b"".join(pack(fmt, *r) for r in rows)
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
table("script.tbd", "U", [(v,) for v in VARS])
table("npc.tbd", "SUUUBUB", NPCS)
table("fightnpc.tbd", "SUSUISSSSSSSUUUSS",
      [r[:12] + (F, F, "") + (r[12:] or (0, 0)) for r in FIGHTERS])
table("lvup.tbd", "SUSSSSSSSSU", GROWTH)
table("skill.tbd", "SUSSSSSUUU", [(i,) + s + ("skill01", "skill01", "") for i, s in enumerate(SKILLS)])
table("equip.tbd", "SUSSSSSSSSSSSSSSIU", [(i,) + e for i, e in enumerate(EQUIPS)])
table("item.tbd", "SUSSSSSSIU", [(i,) + t for i, t in enumerate(ITEMS)])
table("mission.tbd", "SUSUUIIUU", [(i,) + m for i, m in enumerate(MISSIONS)])
table("getchance.tbd", "SSUUS", CHANCES)
table("kungfu.tbd", "SUSSSSSSSSSSUU", [(i,) + a for i, a in enumerate(ARTS)])
