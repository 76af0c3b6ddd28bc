/*
 * Possible results of campaignAccess, from payment required to already completed.
 */
package com.pelrofen.vikingbattle.domain.model

enum class CampaignAccess { PAYMENT_REQUIRED, LOCKED_BY_SEQUENCE, AVAILABLE, COMPLETED }
