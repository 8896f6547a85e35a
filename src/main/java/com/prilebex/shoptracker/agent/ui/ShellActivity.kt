package com.prilebex.shoptracker.agent.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prilebex.shoptracker.agent.data.Store
import com.prilebex.shoptracker.agent.ui.theme.Page
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.T
import com.prilebex.shoptracker.agent.ui.theme.windowSize
import kotlinx.coroutines.delay

@Composable
private fun OutsideTheShell(
    content: @Composable () -> Unit,
) {
    // Full-screen background, with the content kept inside the safe drawing area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

// ── Stalled ────────────────────────────────────────────────────

@Composable
private fun Stalled(store: Store) {
    // Kept inside Surface so the background fills the whole window behind the page content.
    val ws = windowSize()
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Page {
            Text(
                text = "Still loading…",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = T.display,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// ── Splash ─────────────────────────────────────────────────────

@Composable
private fun Splash() {
    // Messages are shown in list order, and the last one is held for as long as the splash stays
    // up.
    val steps = listOf(
        "Opening your shop…",
        "Fetching your branches…",
        "Getting today's figures…",
        "Nearly there…",
    )
    // remember keeps the index across recompositions. If Splash leaves composition and comes back,
    // both this and the effect start again from the first message.
    var step by remember { mutableIntStateOf(0) }
    // Advances through the messages until the last one is shown.
    LaunchedEffect(Unit) {
        // The bound keeps step at most steps.lastIndex, so steps[step] never goes out of range.
        // With four messages at 2.2 s each, the last one appears after 6.6 s and stays.
        while (step < steps.lastIndex) {
            delay(2_200)
            step++
        }
    }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Horizon",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = T.display,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(S.xl))
            CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
            Spacer(Modifier.height(S.lg))
            Text(
                text = steps[step],
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = T.caption,
            )
        }
    }
}
