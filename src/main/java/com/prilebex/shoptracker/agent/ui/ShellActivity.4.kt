package com.prilebex.shoptracker.agent.ui

import androidx.compose.runtime.State
import androidx.work.WorkInfo

/**
 * Reading value during composition makes the caller recompose when it changes.
 */
private fun workInfoValue(
    state: State<List<WorkInfo>>,
): List<WorkInfo> = state.value
