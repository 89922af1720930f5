/*
 * Holds an auto-play flag and delay as strings, with defaults used when absent.
 */
package com.beltezo.presenter.remote.data

import kotlinx.serialization.Serializable

@Serializable
data class AutoPlayStatus(
  val auto: String = "False",
  val delay: String = "0",
)
