/*
 * Three highlight kinds, where NONE means a cell has no highlight.
 */
package com.pelrofen.vikingbattle.domain.model

enum class HighlightKind { NONE, ATTACK, ECHO }
