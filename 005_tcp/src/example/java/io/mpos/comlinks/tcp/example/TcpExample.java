/*
 * Runs the host side of a TCP link from the command line. It connects to the given host and port
 * as the UNKNOWN family and waits on a latch for success. It then sends each line typed until end
 * of input, disconnects and exits. Replies print from the connect callback while the loop runs.
 */
package io.mpos.comlinks.tcp.example;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.comlinks.tcp.TcpCommunicationModule;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

/**
 * The host's part: connects to remote:port, sends each line typed, prints what comes back and
 * disconnects at end of input. Usage: TcpExample remote port
 */
public class TcpExample {

    public static void main(String[] args) throws Exception {
        // args[1] must be a decimal port, or parseInt throws NumberFormatException before anything
        // connects.
        AccessoryParameters parameters = AccessoryParameters.tcp(AccessoryFamily.UNKNOWN, args[0], Integer.parseInt(args[1]));
        TcpCommunicationModule module = new TcpCommunicationModule(parameters);

        CountDownLatch connected = new CountDownLatch(1);
        // Received bytes are decoded as UTF-8 and trimmed, so a newline ending the peer's reply
        // adds no blank line to println's output.
        module.connect(data -> System.out.println("received: " + new String(data, StandardCharsets.UTF_8).trim()),
                printing("connect", connected));
        connected.await();
        System.out.println("state: " + module.getConnectionState());

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // readLine drops the line end, so a newline is put back before the line is encoded.
            module.sendData((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Gives the last replies half a second to arrive before the disconnect.
        Thread.sleep(500);
        module.disconnect(printing("disconnect", new CountDownLatch(1)));
        System.out.println("state: " + module.getConnectionState());
        // Ends the process without waiting on the disconnect latch.
        System.exit(0);
    }

    private static SuccessFailureListener printing(String what, CountDownLatch done) {
        return new SuccessFailureListener() {
            @Override
            public void onSuccess(String info) {
                System.out.println(what + ": success");
                done.countDown();
            }

            @Override
            public void onFailure(MposError error) {
                System.out.println(what + ": failure " + error.getErrorType());
                // Any failure exits with status 1, so main never waits on a latch that would not
                // be counted down.
                System.exit(1);
            }
        };
    }
}
