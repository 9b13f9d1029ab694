/*
 * Stand-in for the UDP helper of the separate com.ai.ipu.basic library, which no registry serves:
 * a small working replacement with only the member this library calls.
 */
package com.ai.ipu.basic.net.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

public class UdpUtil {

    /**
     * Sends the content's UTF-8 bytes as one datagram; throws when it can't be sent.
     */
    public static void send(String host, int port, String content) throws IOException {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
        }
    }
}
