package com.dalleto.app.vpn;

import static com.dalleto.app.vpn.VpnServiceTest.addWifi;
import static com.dalleto.app.vpn.VpnServiceTest.await;
import static com.dalleto.app.vpn.VpnServiceTest.reportNetwork;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;

import host.HostRunner;
import host.LocalProxy;
import host.ShadowRenreNo;
import unnamed.LocalDnsServer;
import unnamed.NetworkWatcher;
import unnamed.VpnState;

@RunWith(HostRunner.class)
public class NetworkHandlingTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    public void watcherFollowsTheBestNetworkAndItsDns() throws Exception {
        DalletoVpnService service = Robolectric.setupService(DalletoVpnService.class);
        NetworkWatcher watcher = service.networkWatcher;
        Network cell = network(service, 1, NetworkCapabilities.TRANSPORT_CELLULAR);
        Network wifi = network(service, 2, NetworkCapabilities.TRANSPORT_WIFI);
        watcher.onCapabilitiesChanged(cell, caps(service, cell));
        assertEquals(cell, service.network);
        int epoch = service.networkEpoch.get();
        assertEquals(0L, service.networkSyncAt);

        // Validated Wi-Fi ranks above validated mobile data: a real change.
        watcher.onCapabilitiesChanged(wifi, caps(service, wifi));
        assertEquals(wifi, service.network);
        assertEquals(epoch + 1, service.networkEpoch.get());
        assertTrue(service.nextSurveyAt > 0L && service.networkSyncAt > 0L);

        // Only the current network's DNS servers become the core's fallbacks.
        LinkProperties properties = new LinkProperties();
        properties.addDnsServer(InetAddress.getByName("127.0.0.53"));
        watcher.onLinkPropertiesChanged(cell, properties);
        assertEquals("", ShadowRenreNo.dnsFallbacks());
        watcher.onLinkPropertiesChanged(wifi, properties);
        assertEquals("127.0.0.53:53", ShadowRenreNo.dnsFallbacks());

        // A best-matching callback names the new best network without reporting the old one lost.
        watcher.onAvailable(cell);
        assertEquals(cell, service.network);
        assertEquals(epoch + 2, service.networkEpoch.get());
    }

    @Test
    public void lostNetworkWaitsAndItsReturnReconnects() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        try (LocalProxy server = new LocalProxy()) {
            server.reply("/generate_204", 204, new byte[0], 0L);
            Intent start = new Intent(RuntimeEnvironment.getApplication(), DalletoVpnService.class)
                    .setAction("com.dalleto.app.START").putExtra("route", new JSONArray().put(server.link("s")).toString())
                    .putExtra("pool", "[]").putExtra("options", "{\"checkSeconds\":1}");
            ServiceController<DalletoVpnService> controller = Robolectric.buildService(DalletoVpnService.class, start);
            DalletoVpnService service = controller.create().startCommand(0, 1).get();
            try {
                // Wi-Fi comes up only after the start, so the service first waits for a network.
                await("running", () -> service.running);
                reportNetwork(service, addWifi(service.getSystemService(ConnectivityManager.class)));
                await("connected", () -> DalletoVpnService.state == VpnState.CONNECTED);
                Network wifi = service.network;
                int runs = ShadowRenreNo.runCount();

                service.networkWatcher.onLost(wifi);
                assertEquals(VpnState.WAITING_NETWORK, DalletoVpnService.state);
                assertNull(service.network);

                service.networkWatcher.onAvailable(wifi);
                await("reconnected", () -> DalletoVpnService.state == VpnState.CONNECTED && ShadowRenreNo.runCount() > runs);
                assertEquals(wifi, service.network);
            } finally {
                VpnServiceTest.stop(controller);
            }
        }
    }

    private static Network network(DalletoVpnService service, int id, int transport) {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities shadow = Shadow.extract(capabilities);
        shadow.addTransportType(transport);
        shadow.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(service.getSystemService(ConnectivityManager.class)).setNetworkCapabilities(network, capabilities);
        return network;
    }

    private static NetworkCapabilities caps(DalletoVpnService service, Network network) {
        return service.getSystemService(ConnectivityManager.class).getNetworkCapabilities(network);
    }

    // The silent resolver never answers; the other one does, so its reply is the answer.
    @Test
    public void localDnsAnswersWithTheFirstResolverReply() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, LOOPBACK);
                DatagramSocket resolver = new DatagramSocket(0, LOOPBACK);
                DatagramSocket client = new DatagramSocket()) {
            AtomicBoolean bound = new AtomicBoolean();
            LocalDnsServer dns = new LocalDnsServer(
                    () -> Arrays.asList(new InetSocketAddress(LOOPBACK, silent.getLocalPort()),
                            new InetSocketAddress(LOOPBACK, resolver.getLocalPort())),
                    socket -> {
                        bound.set(true);
                        return true;
                    });
            try {
                byte[] query = {0x12, 0x34, 1, 0, 0, 1};
                client.send(new DatagramPacket(query, query.length, LOOPBACK, dns.port));
                DatagramPacket asked = new DatagramPacket(new byte[512], 512);
                resolver.setSoTimeout(3000);
                resolver.receive(asked);
                assertArrayEquals(query, Arrays.copyOf(asked.getData(), asked.getLength()));
                byte[] reply = {0x12, 0x34, (byte) 0x81, (byte) 0x80, 0, 1};
                resolver.send(new DatagramPacket(reply, reply.length, asked.getSocketAddress()));
                DatagramPacket answer = new DatagramPacket(new byte[512], 512);
                client.setSoTimeout(3000);
                client.receive(answer);
                assertArrayEquals(reply, Arrays.copyOf(answer.getData(), answer.getLength()));
                assertTrue(bound.get());
            } finally {
                dns.closed = true;
                dns.socket.close();
                dns.executor.shutdownNow();
            }
        }
    }

    // A socket that cannot be taken out of the tunnel is not used: the query is dropped.
    @Test
    public void localDnsDropsQueriesWhenBindFails() throws Exception {
        try (DatagramSocket resolver = new DatagramSocket(0, LOOPBACK);
                DatagramSocket client = new DatagramSocket()) {
            LocalDnsServer dns = new LocalDnsServer(
                    () -> Arrays.asList(new InetSocketAddress(LOOPBACK, resolver.getLocalPort())), socket -> false);
            try {
                byte[] query = {1, 2, 1, 0, 0, 1};
                client.send(new DatagramPacket(query, query.length, LOOPBACK, dns.port));
                resolver.setSoTimeout(700);
                resolver.receive(new DatagramPacket(new byte[512], 512));
                fail("the resolver was asked");
            } catch (SocketTimeoutException expected) {
                // nothing reached the resolver
            } finally {
                dns.closed = true;
                dns.socket.close();
                dns.executor.shutdownNow();
            }
        }
    }
}
