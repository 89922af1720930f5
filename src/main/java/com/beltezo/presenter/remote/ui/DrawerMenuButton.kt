/*
 * Shows a menu icon button that opens the navigation drawer by launching a coroutine in the given
 * scope.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DrawerMenuButton(scope: CoroutineScope, drawerState: DrawerState) {
    IconButton(
        onClick = remember(scope, drawerState) {
            { scope.launch { drawerState.open() } }
        },
    ) {
        Icon(Icons.Default.Menu, contentDescription = "Menu")
    }
}
