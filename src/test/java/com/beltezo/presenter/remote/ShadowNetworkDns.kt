package com.beltezo.presenter.remote

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/**
 * A network's name lookup, which Robolectric leaves to a libcore call the JVM lacks: the JVM's resolver answers.
 * The rest is Robolectric's own network shadow, so sockets bound to the network (its socket factory) connect.
 */
@Implements(Network::class)
class ShadowNetworkDns : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
