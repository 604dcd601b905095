/*
 * Opens a socket to host:port on its own thread and reports the result to a SocketConnectListener.
 * A first connect makes one attempt. In reconnecting mode it loops without limit, sleeping 15
 * seconds before each attempt, until a connect succeeds or cancel is called. Each IOException is
 * sorted into busy, not found or general error and reported through onConnectFailed, unless
 * cancellation caused it. cancel sets a volatile flag and closes the current socket, which breaks
 * a blocked connect call.
 */
package io.mpos.comlinks.tcp.obfuscated;

import io.mpos.errors.ErrorType;
import io.mpos.logger.Log;
import io.mpos.shared.errors.DefaultMposError;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class ConnectThread extends Thread {
    /**
     * With reconnecting false the loop runs this many times; with reconnecting true the count is
     * ignored.
     */
    private final int MAX_ATTEMPTS = 1;
    /**
     * volatile because cancel, called from another thread, must close the socket the run loop just
     * created.
     */
    private volatile Socket socket;
    private String host;
    private int port;
    private boolean reconnecting;
    private volatile boolean cancelled;
    private int attempts;
    private SocketConnectListener listener;

    public ConnectThread(String host, int port, boolean reconnecting, SocketConnectListener listener) {
        this.host = host;
        this.port = port;
        this.reconnecting = reconnecting;
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.i("ConnectThread", "BEGIN mConnectThread");
        setName("ConnectThread");
        // Start time for the seconds shown in the reconnect log. It is not reset between attempts,
        // so at the third reconnect attempt it shows at least 45.
        long stateSetTime = System.currentTimeMillis();
        ErrorType type;

        while (reconnecting || attempts < MAX_ATTEMPTS) {

            if (cancelled)
                return;

            attempts++;
            if (reconnecting) {
                // wait 15 seconds between reconnect attempts
                ThreadHelper.sleep(15 * 1000L);
            }

            // this thread may have been cancelled while waiting
            if (cancelled) {
                Log.i("ConnectThread", "Terminating ConnectThread because of cancellation");
                return;
            }

            if (reconnecting) {
                Log.i("ConnectThread", "Trying to connect after a connection loss, device=" + host + ":" + port + ". No signs of life since=" + ((System.currentTimeMillis() - stateSetTime) / 1000));
            } else {
                Log.i("ConnectThread", "Trying to connect. device=" + host + ":" + port + " attempts=[" + attempts + "/" + MAX_ATTEMPTS + "]");
            }

            try {
                socket = new Socket();
                // Blocks for up to 5 seconds; a timeout arrives as SocketTimeoutException and maps
                // to ACCESSORY_NOT_FOUND.
                socket.connect(new InetSocketAddress(host, port), 5 * 1000);

                // cancel may have run after connect succeeded but before this check; the socket is
                // then closed and nothing is reported.
                if (cancelled) {
                    if (socket != null) {
                        socket.close();
                    }
                    return;
                }
                notifyConnected(socket);
                return;
            } catch (IOException error) {
                // Order matters: a refused connection is also a ConnectException, so it has to be
                // checked before isUnreachable.
                if (isConnectionRefused(error)) {
                    type = ErrorType.ACCESSORY_BUSY;
                } else if (isUnreachable(error)) {
                    type = ErrorType.ACCESSORY_NOT_FOUND;
                } else {
                    type = ErrorType.ACCESSORY_ERROR;
                }

                // Closing the socket in cancel makes connect throw a SocketException; that case is
                // only logged, and the loop then sees the flag and returns.
                if (cancelled && error instanceof SocketException){
                    Log.i("ConnectThread", "cancelled before the connection was established.");
                } else {
                    Log.e("ConnectThread", "connect failed. error type: " + type + ", error=" + error.getLocalizedMessage());
                    // In reconnecting mode every failed attempt is reported, so the listener can
                    // get an error about every 15 seconds.
                    notifyError(type, error);
                }
            }
        }
    }

    private boolean isConnectionRefused(IOException error) {
        // Depends on the exception message containing "refused". During a reconnect a refusal is
        // not busy; it falls through to isUnreachable and becomes ACCESSORY_NOT_FOUND.
        return error instanceof ConnectException && error.getMessage().contains("refused") && !reconnecting;
    }

    private boolean isUnreachable(IOException error) {
        return error instanceof ConnectException || error instanceof NoRouteToHostException || error instanceof SocketTimeoutException;
    }

    /**
     * May be called from any thread. It does not interrupt the thread, so a thread asleep between
     * reconnect attempts returns only when the sleep ends and it checks the flag.
     */
    public void cancel() {
        cancelled = true;
        Log.i("ConnectThread", "ConnectThread#cancel");
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.e("ConnectThread", "close() of connect socket failed", e);
        }
    }

    private void notifyConnected(Socket socket) {
        listener.onConnected(socket);
    }

    private void notifyError(ErrorType errorType, Exception ex) {
        DefaultMposError mposError;
        if (errorType == ErrorType.ACCESSORY_BUSY) {
            mposError = new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Connecting failed! Accessory is busy/already in use");
        } else if (errorType == ErrorType.ACCESSORY_NOT_FOUND) {
            mposError = new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "Connecting failed! Perhaps the device(s) is/are off. You may also want to check if you have specified the right remote and port");
        } else {
            mposError = new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Connecting failed! There was an error connecting to the device. Check the exception for more information on this.");
        }
        // The caught IOException is attached to the error for diagnosis.
        mposError.add(ex);
        listener.onConnectFailed(mposError);
    }
}
