package com.evdavio.shadows;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A Network whose openConnection works on the JVM: Android binds the connection to the network
 * through libcore calls the JVM lacks, so here it goes out on the JVM's one network (loopback for
 * the stand-in servers). Use with {@code @Config(shadows = ShadowBoundNetwork.class)}.
 */
@Implements(Network.class)
public class ShadowBoundNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
