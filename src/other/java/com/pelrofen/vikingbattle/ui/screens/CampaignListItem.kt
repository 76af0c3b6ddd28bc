/*
 * Renders one row of the campaign list. It looks up the campaign by index, computes its access
 * from progress that already includes payment state, picks its rune and passes all of these to the
 * campaign card.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelrofen.vikingbattle.domain.model.Campaign
import com.pelrofen.vikingbattle.domain.model.PlayerProgress
import com.pelrofen.vikingbattle.domain.model.campaignAccess

@Composable
private fun LazyItemScope.CampaignListItem(
    index: Int,
    items: List<Campaign>,
    progressWithPayment: PlayerProgress,
    onStart: (Campaign) -> Unit
) {
    val campaign = items[index]
    val access = progressWithPayment.campaignAccess(campaign.id)
    val rune = runeFor(campaign)
    // Keyed on the access ordinal so the click action is rebuilt when access changes, for example
    // after a payment unlocks the campaign.
    val onClick = remember(access.ordinal, onStart, campaign) {
        CampaignStartAction(access, onStart, campaign)
    }

    CampaignCard(
        campaign,
        rune,
        access,
        onClick
    )
}
