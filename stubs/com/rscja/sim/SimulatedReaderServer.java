package com.rscja.sim;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Stand-in for a network UHF reader: the simulated module (SimulatedUhfModule) served over TCP on
 * a loopback address of this machine (127.0.0.1 unless the caller picks another 127.x.x.x) at
 * the port the caller picks (0 for any free one). One client at a time; a new one replaces the
 * last.
 */
public class SimulatedReaderServer implements Closeable {
    private final SimulatedUhfModule module;
    private final ServerSocket serverSocket;
    private volatile Socket client = null;

    public SimulatedReaderServer(SimulatedUhfModule module, int port) throws IOException {
        this(module, "127.0.0.1", port);
    }

    public SimulatedReaderServer(SimulatedUhfModule module, String loopbackAddress, int port) throws IOException {
        this.module = module;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName(loopbackAddress));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        serve(serverSocket.accept());
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "SimulatedReaderServer");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Serves the module on a socket: what arrives goes to the module, what it sends goes back. */
    private void serve(Socket socket) throws IOException {
        Socket old = client;
        client = socket;
        if (old != null) {
            old.close();
        }
        OutputStream out = socket.getOutputStream();
        module.setLink(new SimulatedUhfModule.Link() {
            @Override
            public void write(byte[] frame) {
                try {
                    synchronized (out) {
                        out.write(frame);
                        out.flush();
                    }
                } catch (IOException e) {
                    // the client went away
                }
            }
        });
        InputStream in = socket.getInputStream();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        module.receive(Arrays.copyOf(buffer, n));
                    }
                } catch (IOException e) {
                    // closed
                }
            }
        }, "SimulatedReaderClient");
        reader.setDaemon(true);
        reader.start();
    }

    /** Connects out to a host that waits for the reader, and serves the module there. */
    public void connectTo(String loopbackAddress, int port) throws IOException {
        serve(new Socket(loopbackAddress, port));
    }

    /** Drops the client's connection, as a reader that goes away. */
    public void dropClient() throws IOException {
        if (client != null) {
            client.close();
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        dropClient();
    }
}
