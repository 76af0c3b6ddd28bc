/*
 * Suspending pass-through that delegates unlocking all campaigns to the progress repository.
 */
package com.pelrofen.vikingbattle.ui.navigation

import com.pelrofen.vikingbattle.data.ProgressRepository

suspend fun unlockAllCampaigns(
    repository: ProgressRepository
) {
    repository.unlockAllCampaigns()
}
