/*
 * Ship shape kinds with display titles; HORIZONTAL and VERTICAL share one title.
 */
package com.pelrofen.vikingbattle.domain.model

enum class ShipShape(val title: String) {
    SINGLE("Шлюпка"),
    HORIZONTAL("Прямой"),
    VERTICAL("Прямой"),
    L_SHAPED("Ломаный"),
    ZIGZAG("Зигзаг")
}
