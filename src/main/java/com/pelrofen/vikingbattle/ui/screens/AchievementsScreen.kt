/*
 * Draws the achievements screen as one lazily scrolled list over an ocean backdrop. From top to
 * bottom it shows a header with the back callback, a panel of counts, an accuracy panel, and then
 * one section per achievement category. Each achievement row is styled by whether its id appears
 * in the player's opened set. All values are read from PlayerProgress and the Achievements
 * catalogue on each composition, and nothing here holds state of its own.
 */
package com.pelrofen.vikingbattle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelrofen.vikingbattle.domain.model.Achievement
import com.pelrofen.vikingbattle.domain.model.AchievementCategory
import com.pelrofen.vikingbattle.domain.model.Achievements
import com.pelrofen.vikingbattle.domain.model.PlayerProgress
import com.pelrofen.vikingbattle.ui.components.OceanBackdrop
import com.pelrofen.vikingbattle.ui.components.ParchmentPanel
import com.pelrofen.vikingbattle.ui.components.RuneBadge
import com.pelrofen.vikingbattle.ui.components.ScreenHeader
import com.pelrofen.vikingbattle.ui.components.StatPill
import com.pelrofen.vikingbattle.ui.theme.foam
import com.pelrofen.vikingbattle.ui.theme.gold
import com.pelrofen.vikingbattle.ui.theme.parchment

@Composable
fun AchievementsScreen(progress: PlayerProgress, onBack: () -> Unit) {
    val total = Achievements.all.size
    // Only stored ids that Achievements.byId resolves are counted, so an id missing from the
    // catalogue does not raise the opened figure; progress holding five ids, one unknown, gives 4.
    val opened = progress.achievements.count { Achievements.byId(it) != null }
    OceanBackdrop(modifier = Modifier.fillMaxSize()) {
        // safeDrawingPadding keeps the list clear of system bars and display cutouts, while
        // contentPadding adds the inner margin.
        LazyColumn(
            modifier = Modifier.fillMaxSize().safeDrawingPadding(),
            contentPadding = PaddingValues(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                ScreenHeader("Зал легенд", "Руны за подвиги на Архипелаге", onBack)
            }
            item {
                ParchmentPanel(Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each pill gets weight 1f, so the three split the row width equally
                        // whatever their text length.
                        StatPill("открыто", "$opened/$total", Modifier.weight(1f))
                        StatPill("побед", progress.victories.toString(), Modifier.weight(1f))
                        StatPill("боёв", progress.battlesPlayed.toString(), Modifier.weight(1f))
                    }
                }
            }
            item {
                ParchmentPanel(Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        Text("МЕТКОСТЬ", color = gold, style = MaterialTheme.typography.labelLarge)
                        Text(
                            "Выстрелов: ${progress.stats.shots} • попаданий: ${progress.stats.hits} • " +
                                "меткость: ${progress.stats.accuracyPercent}%",
                            color = foam.copy(alpha = 0.7f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Integer division truncates the percentage, so 1 of 3 shows 33 and 7 of
                        // 20 shows 35; the zero check avoids dividing by zero on an empty
                        // catalogue.
                        Text(
                            "Собрано рун: ${if (total == 0) 0 else (opened * 100 / total)}%",
                            modifier = Modifier.padding(top = 4.dp),
                            color = foam.copy(alpha = 0.55f),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
            // The sections are added as items of this same LazyColumn rather than nested in one
            // item, so long lists are still composed lazily.
            achievementSections(progress.achievements)
            item { Spacer(Modifier.height(6.dp)) }
        }
    }
}

// One header plus a row per achievement for every non-empty category.
private fun LazyListScope.achievementSections(opened: Set<String>) {
    // Sections follow the enum's declaration order, and within a section achievements keep their
    // catalogue order.
    for (category in AchievementCategory.entries) {
        val list = Achievements.all.filter {
            it.category == category
        }
        // A category with no achievements gets no header at all.
        if (list.isNotEmpty()) {
            // The "header-" prefix keeps header keys apart from achievement id keys, since
            // LazyColumn requires every key in the list to be unique.
            item(key = "header-${category.name}") {
                Text(
                    text = category.title,
                    color = gold,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(top = 10.dp, bottom = 1.dp),
                )
            }
            // Achievement ids are used directly as keys, so a duplicate id anywhere in the
            // catalogue would break the unique-key rule; unlocked is tested against the raw opened
            // set.
            items(list, key = { it.id }) { achievement ->
                AchievementRow(achievement, unlocked = achievement.id in opened)
            }
        }
    }
}

@Composable
private fun AchievementRow(achievement: Achievement, unlocked: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RuneBadge(achievement.rune)
        // Weight 1f lets the text column take all the width left after the badge.
        Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
            // Locked titles are drawn in faded parchment and unlocked ones in gold, and the
            // description and status label below dim the same way.
            Text(
                achievement.title,
                color = if (unlocked) gold else parchment.copy(alpha = 0.4f),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                achievement.description,
                color = foam.copy(alpha = if (unlocked) 0.7f else 0.3f),
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                if (unlocked) "РУНА ЗАЖЖЕНА" else "ЕЩЁ НЕ ОТКРЫТО",
                color = if (unlocked) gold else foam.copy(alpha = 0.25f),
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
