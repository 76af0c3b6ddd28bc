/*
 * Extension functions that answer access questions for a PlayerProgress: whether the whole arsenal
 * is open, and which CampaignAccess state a campaign has.
 */
@file:JvmName("ArsenalCatalogKt")

package com.pelrofen.vikingbattle.domain.model

/**
 * True when either flag is set.
 */
fun PlayerProgress.hasFullArsenalAccess(): Boolean =
    arsenalUnlocked || additionalWeaponsUnlocked

// Campaigns must be completed in ascending id order once campaigns are unlocked.
fun PlayerProgress.campaignAccess(campaignId: Int): CampaignAccess {
    val ordered = Campaigns.all.sortedBy { it.id }
    // This is -1 for an id missing from Campaigns.all, which returns PAYMENT_REQUIRED even before
    // the unlock flags are checked.
    val targetIndex = ordered.indexOfFirst { it.id == campaignId }
    if (targetIndex < 0) return CampaignAccess.PAYMENT_REQUIRED
    if (!campaignsUnlocked && !GameDebugFlags.unlockCampaigns) return CampaignAccess.PAYMENT_REQUIRED
    // Checked before the sequence rule, so a completed campaign stays COMPLETED even if earlier
    // ones are not.
    if (campaignId in completedCampaigns) return CampaignAccess.COMPLETED
    val previousIds = ordered.take(targetIndex).map { it.id }
    // With ids 1, 2, 3 and only 1 completed, campaign 3 sees [1, 2], misses 2 and is
    // LOCKED_BY_SEQUENCE. The first campaign has an empty list, so all() makes it AVAILABLE.
    return if (previousIds.all { it in completedCampaigns }) CampaignAccess.AVAILABLE else CampaignAccess.LOCKED_BY_SEQUENCE
}
