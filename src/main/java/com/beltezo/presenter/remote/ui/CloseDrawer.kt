/*
 * Closes the drawer, suspending the caller until the close animation ends.
 */
package com.beltezo.presenter.remote.ui

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) = drawerState.close()
