/*
 * Stand-in: the single-instance library (not served). The first process of an application key owns a server socket
 * on localhost; a process started later connects to it, hands over its working directory and arguments, and learns
 * from the listeners of the first one whether it shall start too. The port follows from the key, or from the system
 * property "oneinstance.port".
 */
package de.ailis.oneinstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OneInstance {

    private static final OneInstance INSTANCE = new OneInstance();

    private final List<OneInstanceListener> listeners = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;

    private OneInstance() {
    }

    public static OneInstance getInstance() {
        return INSTANCE;
    }

    public void addListener(OneInstanceListener listener) {
        listeners.add(listener);
    }

    /**
     * Registers this process as the instance of the key.
     *
     * @return true when this process shall start (it is the first one, or the first one lets it), false when it
     *         handed its arguments to the running instance and shall exit
     */
    public synchronized Boolean register(Class<?> key, String[] args) {
        int port = Integer.getInteger("oneinstance.port", 20000 + Math.floorMod(key.getName().hashCode(), 20000));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            serverSocket = new ServerSocket(port, 10, loopback);
        } catch (BindException e) {
            return handOver(loopback, port, args);
        } catch (IOException e) {
            return Boolean.TRUE;
        }
        Thread acceptor = new Thread(this::accept, "OneInstance");
        acceptor.setDaemon(true);
        acceptor.start();
        return Boolean.TRUE;
    }

    private Boolean handOver(InetAddress loopback, int port, String[] args) {
        try (Socket socket = new Socket(loopback, port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(new File("").getAbsolutePath());
            out.writeInt(args.length);
            for (String arg : args) {
                out.writeUTF(arg);
            }
            out.flush();
            return new DataInputStream(socket.getInputStream()).readBoolean();
        } catch (IOException e) {
            // Nobody answers on the port: this process starts on its own.
            return Boolean.TRUE;
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                File workingDir = new File(in.readUTF());
                String[] args = new String[in.readInt()];
                for (int i = 0; i < args.length; i++) {
                    args[i] = in.readUTF();
                }
                boolean start = true;
                for (OneInstanceListener listener : listeners) {
                    start &= listener.newInstanceCreated(workingDir, args);
                }
                new DataOutputStream(socket.getOutputStream()).writeBoolean(start);
            } catch (IOException e) {
                // A broken hand-over concerns that one process only.
            }
        }
    }
}
