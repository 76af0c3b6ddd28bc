/*
 * Enumerates the campaign mechanics, each carrying a Russian title and a one-sentence Russian
 * description of its rule.
 */
package com.pelrofen.vikingbattle.domain.model

/**
 * Entries hold text only, so no mechanic's effect is coded here.
 */
enum class CampaignMechanic(val title: String, val description: String) {
    MONSOON("Муссонные пути", "Ветер меняет направление и двигает корабли по полю."),
    INK_CLOUDS("Чернильные облака", "Повреждённый корабль выпускает чернила, мешающие прицелиться."),
    SHARKS("Акулья охота", "Акулы рыщут по воде и атакуют корабли, оказавшиеся рядом."),
    ICE_BLOCKADE("Ледяная блокада", "Море замерзает, создавая новые айсберги и преграды."),
    LIVING_FOG("Живой туман", "Туманная зона движется и запрещает обстрел своих клеток."),
    ORC_RAGE("Кровавая ярость", "Раненый орочий флот отвечает двумя выстрелами."),
    GHOST_SHIP("Летучий призрак", "Корабль-призрак телепортируется после попадания."),
    TIDE_HEART("Сердце прилива", "Прилив тянет корабли к центру архипелага."),
    DRAGON_FIRE("Дыхание дракона", "Дракон заранее отмечает огненную зону на поле."),
    /**
     * The description says earlier mechanics recur, but the entry holds no link to them.
     */
    LEGACY("Наследие Архипелага", "Трон периодически включает механику прошлых историй."),
}
