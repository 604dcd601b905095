/*
 * Runs the host side of a serial link from the command line. It builds the module from a family
 * name and a port, connects, and blocks on a latch until success. It then turns each line of
 * standard input into bytes for sendData until end of input, disconnects and exits. Received data
 * is printed in hex from the connect callback while the loop runs.
 */
package io.mpos.comlinks.serialport.example;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.comlinks.serialport.SerialPortCommunicationModule;
import io.mpos.errors.MposError;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.specs.helper.ByteHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;

/**
 * The host's part: connects to a terminal on a serial port, sends each hex line typed, prints what
 * comes back in hex and disconnects at end of input. Usage: SerialPortExample FAMILY PORT
 */
public class SerialPortExample {

    public static void main(String[] args) throws Exception {
        // args[0] must name an AccessoryFamily constant exactly, or valueOf throws
        // IllegalArgumentException. The third serial parameter is left null.
        AccessoryParameters parameters = AccessoryParameters.serialPort(AccessoryFamily.valueOf(args[0]), args[1], null);
        SerialPortCommunicationModule module = new SerialPortCommunicationModule(parameters);

        CountDownLatch connected = new CountDownLatch(1);
        module.connect(data -> System.out.println("received: " + ByteHelper.toHexShortString(data)),
                printing("connect", connected));
        // Blocks until onSuccess counts the latch down. A failed connect never returns here,
        // because onFailure exits the process with status 1.
        connected.await();
        System.out.println("state: " + module.getConnectionState());
        // Called only after the connection is up and its state has been printed.
        module.accessorySetupCompleted();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // Spaces are stripped first, so "90 00" and "9000" both give two bytes. An odd digit
            // count or a non-hex character makes parseHex throw and ends main.
            module.sendData(HexFormat.of().parseHex(line.replace(" ", "")));
            // Leaves half a second per line for the reply to be printed before the next line is
            // read.
            Thread.sleep(500);
        }
        // The disconnect latch is never awaited. The sleep below gives the callback time to print
        // before System.exit(0) ends the process, whatever threads the module still runs.
        module.disconnect(printing("disconnect", new CountDownLatch(1)));
        System.out.println("state: " + module.getConnectionState());
        Thread.sleep(500);
        System.exit(0);
    }

    private static SuccessFailureListener printing(String what, CountDownLatch done) {
        return new SuccessFailureListener() {
            @Override
            public void onSuccess(String info) {
                System.out.println(what + ": success " + info);
                done.countDown();
            }

            @Override
            public void onFailure(MposError error) {
                System.out.println(what + ": failure " + error.getErrorType());
                // Any failure, of connect or of disconnect, ends the process with status 1.
                System.exit(1);
            }
        };
    }
}
