/*
 * Turns a campaign's access state into a click action: only available or completed campaigns
 * start, while locked or unpaid ones ignore the click.
 */
package com.pelrofen.vikingbattle.ui.screens

import com.pelrofen.vikingbattle.domain.model.Campaign
import com.pelrofen.vikingbattle.domain.model.CampaignAccess

internal class CampaignStartAction(
    private val access: CampaignAccess,
    private val onStart: (Campaign) -> Unit,
    private val campaign: Campaign
) : () -> Unit {
    override fun invoke() {
        when (access) {
            CampaignAccess.AVAILABLE,
            CampaignAccess.COMPLETED -> onStart(campaign)

            // No-op, so the click is swallowed without any feedback.
            CampaignAccess.PAYMENT_REQUIRED,
            CampaignAccess.LOCKED_BY_SEQUENCE -> Unit
        }
    }
}
