package com.pelrofen.vikingbattle.data

/**
 * All paid product types.
 */
enum class PurchaseProduct { CAMPAIGNS, ARSENAL }
