package com.beltezo.presenter.remote

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** A network's name lookup, which Robolectric leaves to a libcore call the JVM lacks: the JVM's resolver answers. */
@Implements(Network::class)
class ShadowNetworkDns {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
