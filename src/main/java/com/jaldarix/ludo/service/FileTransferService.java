/*
 * Sends a string to a remote host over TCP from a background IntentService. Each ACTION_SEND_FILE
 * intent carries a host, a port and a string extra; onHandleIntent connects, writes the string's
 * bytes through StreamUtils.copyStream and closes the socket. Failures are only logged, so the
 * sender gets no result.
 */
package com.jaldarix.ludo.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.jaldarix.ludo.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * A service that processes each send request i.e Intent by opening a
 * socket connection with the WiFi Direct Group Owner and writing the given data
 */
public class FileTransferService extends IntentService {

    /**
     * Connect timeout in milliseconds; a host that does not answer within 5 seconds raises an
     * IOException that is only logged.
     */
    private static final int SOCKET_TIMEOUT = 5000;
    public static final String ACTION_SEND_FILE = "com.example.android.wifidirect.SEND_FILE";
    public static final String EXTRAS_FILE_PATH = "file_url";
    public static final String EXTRAS_GROUP_OWNER_ADDRESS = "go_host";
    public static final String EXTRAS_GROUP_OWNER_PORT = "go_port";

    public FileTransferService(String name) {
        super(name);
    }

    /**
     * The system creates the service through this no-argument constructor.
     */
    public FileTransferService() {
        super("FileTransferService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        getApplicationContext();
        if (intent.getAction().equals(ACTION_SEND_FILE)) {
            String fileUri = intent.getExtras().getString(EXTRAS_FILE_PATH);
            String host = intent.getExtras().getString(EXTRAS_GROUP_OWNER_ADDRESS);
            Socket socket = new Socket();
            int port = intent.getExtras().getInt(EXTRAS_GROUP_OWNER_PORT);

            try {
                Log.d("###", "Opening client socket - ");
                // Binding to null picks any free local port before connecting.
                socket.bind(null);
                socket.connect((new InetSocketAddress(host, port)), SOCKET_TIMEOUT);

                Log.d("###", "Client socket - " + socket.isConnected());
                OutputStream stream = socket.getOutputStream();
                // The extra string itself is sent, not the contents of a file it names: "abc" goes
                // out as three bytes in the default charset, and a missing extra sends zero bytes.
                byte[] data = fileUri != null ? fileUri.getBytes() : "".getBytes();
                InputStream inputStream = new ByteArrayInputStream(data);

                StreamUtils.copyStream(inputStream, stream);
                Log.d("###", "Client: Data written");
            } catch (IOException e) {
                Log.e("###", e.getMessage());
            } finally {
                // Closing the connected socket ends the stream, so the receiver sees end of input
                // after the data.
                if (socket != null && socket.isConnected()) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        // Give up
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
