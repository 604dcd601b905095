/*
 * Adapts a SerialPortDoctor to the CommunicationModule contract. The constructor picks a doctor by
 * accessory family, and connect, disconnect and sendData forward to it. The doctor reports back
 * through the inner SerialPortListener, which turns its events into connection-state changes and
 * into one callback on the SuccessFailureListener stored by the latest connect or disconnect.
 * Received bytes reach the delegate on a bolts task. Calls must follow the connection state:
 * connect only from DISCONNECTED, sendData only in CONNECTED, and accessorySetupCompleted once
 * setup is done so the doctor can change how it handles a lost device.
 */
package io.mpos.comlinks.serialport;

import bolts.Task;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.comlinks.serialport.obfuscated.DefaultDoctorContext;
import io.mpos.comlinks.serialport.obfuscated.DefaultSerialPortDoctor;
import io.mpos.comlinks.serialport.obfuscated.DoctorContext;
import io.mpos.comlinks.serialport.obfuscated.DefaultTimeouts;
import io.mpos.comlinks.serialport.obfuscated.FastTimeouts;
import io.mpos.comlinks.serialport.obfuscated.JsscSerialPortIo;
import io.mpos.comlinks.serialport.obfuscated.MiuraHandshakeCommands;
import io.mpos.comlinks.serialport.obfuscated.SerialPortDoctor;
import io.mpos.comlinks.serialport.obfuscated.UsbSerialPortDoctor;
import io.mpos.comlinks.serialport.obfuscated.VerifoneHandshakeCommands;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.concurrent.ConcurrentHelper;
import io.mpos.shared.errors.DefaultMposError;

/**
 * Communication module that interacts with devices connected via a serial port,
 * e.g. USB.
 */
public class SerialPortCommunicationModule extends CommunicationModule {

    private SerialPortDoctor doctor;
    private DoctorContext doctorContext;

    /**
     * Set when a port opens and passed to the success listener; cleared on disconnect, after that
     * listener has run.
     */
    private String portName;

    /**
     * Pending callback for the current connect or disconnect; each notify clears it, so it runs at
     * most once per call.
     */
    private SuccessFailureListener listener;

    private SerialPortListener serialPortListener = new SerialPortListener() {

        @Override
        public void onPortOpened(String name) {
            portName = name;
        }

        @Override
        public void onConnected() {
            // Skips a repeated connected event, so a second onConnected neither sets the state
            // again nor calls a listener set since the first one.
            if (mConnectionState == AccessoryConnectionState.CONNECTED) {
                return;
            }
            // CONNECTED is set before the listener runs, so the callback may already send data.
            setConnectionState(AccessoryConnectionState.CONNECTED);
            notifySuccess();
        }

        @Override
        public void onUnavailable() {
            if (mConnectionState == AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
                return;
            }
            setConnectionState(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE);
        }

        @Override
        public void onDisconnected() {
            setConnectionState(AccessoryConnectionState.DISCONNECTED);
            notifySuccess();
            // Cleared only after notifySuccess, so the disconnect listener still receives the port
            // name.
            portName = null;
        }

        @Override
        public void onDataReceived(final byte[] data) {
            // Hand the data over to the delegate; exceptions are rethrown on the main thread
            Task.call(() -> {
                try {
                    if (mDelegate != null) {
                        mDelegate.onIncomingData(data);
                    }
                } catch (Exception e) {
                    ConcurrentHelper.throwUncaughtExceptionOnMainThread(e);
                }
                return null;
            });
        }

        @Override
        public void onError(MposError error) {
            // Errors do not change the connection state here; they only fail the pending connect
            // or disconnect, and are dropped if none is pending.
            notifyFailure(error);
        }
    };

    public SerialPortCommunicationModule(AccessoryParameters parameters) {
        super(parameters);
        // The anonymous listener field is initialised before the constructor body runs, so the
        // doctor receives a non-null listener.
        doctor = createDoctor(parameters, serialPortListener);
        setConnectionState(AccessoryConnectionState.DISCONNECTED);
    }

    @Override
    public void sendData(byte[] data) {
        // Plain sends never arm an inactivity timeout.
        sendData(data, false);
    }

    public void sendData(byte[] data, boolean includeInactivityTimeout) {
        // CONNECTED_BUT_UNAVAILABLE also fails this check, so writes are refused while the doctor
        // is trying to reconnect.
        if (getConnectionState() != AccessoryConnectionState.CONNECTED) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_NOT_CONNECTED, "Cannot send data to not connected accessory."));
        }
        doctor.sendData(data, includeInactivityTimeout);
    }

    @Override
    public void connect(CommunicationDelegate delegate, SuccessFailureListener listener) {
        // Every state but DISCONNECTED is refused, including CONNECTED_BUT_UNAVAILABLE, so a
        // module whose device became unavailable must be disconnected before it can connect again.
        if (getConnectionState() != AccessoryConnectionState.DISCONNECTED) {
            throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_ALREADY_CONNECTED, "Cannot connect to already connected accessory."));
        }
        setCommunicationDelegate(delegate);

        this.listener = listener;

        // Try to connect
        doctor.connect();
    }

    @Override
    public void disconnect(SuccessFailureListener listener) {
        // There is no state check, so a disconnect during a connect replaces the connect's
        // listener and only the disconnect listener is notified.
        this.listener = listener;
        doctor.disconnect();
    }

    /**
     * The listener is cleared before it is called, so one that a caller sets in the meantime, for
     * example with a disconnect right after the connect's success, is kept.
     */
    private void notifySuccess() {
        SuccessFailureListener pending = listener;
        if (pending != null) {
            listener = null;
            pending.onSuccess(portName);
        }
    }

    private void notifyFailure(MposError error) {
        SuccessFailureListener pending = listener;
        if (pending != null) {
            listener = null;
            pending.onFailure(error);
        }
    }

    private SerialPortDoctor createDoctor(AccessoryParameters parameters, SerialPortListener serialPortListener) {
        final PortNameFilter portNameFilter = new PortNameFilter(parameters);

        AccessoryFamily type = parameters.getAccessoryFamily();
        // A null family makes this switch throw NullPointerException before any case is chosen.
        switch (type) {
            case MIURA_MPI:
                // The same JsscSerialPortIo instance goes to the context and to the doctor, so
                // the states and the doctor work on one port.
                JsscSerialPortIo miuraDevice = new JsscSerialPortIo(new DefaultTimeouts());
                doctorContext = new DefaultDoctorContext(miuraDevice, serialPortListener, new MiuraHandshakeCommands(), new DefaultTimeouts());
                return new UsbSerialPortDoctor(portNameFilter, miuraDevice, doctorContext);
            case VERIFONE_VIPA:
                // Wired like the first case, but with FastTimeouts for both the port and the
                // context and with the other handshake command set.
                JsscSerialPortIo verifoneDevice = new JsscSerialPortIo(new FastTimeouts());
                doctorContext = new DefaultDoctorContext(verifoneDevice, serialPortListener, new VerifoneHandshakeCommands(), new FastTimeouts());
                return new UsbSerialPortDoctor(portNameFilter, verifoneDevice, doctorContext);
            case UNKNOWN:
            case MOCK:
                // These families get a doctor without states, with no confirmation handshake and
                // no context, so doctorContext is not assigned for them.
                return new DefaultSerialPortDoctor(portNameFilter, new JsscSerialPortIo(new DefaultTimeouts()), serialPortListener);
            default:
                throw new MposRuntimeException(new DefaultMposError(ErrorType.ACCESSORY_NOT_CONNECTED, "Cannot create doctor with type " + type));
        }
    }

    public void accessorySetupCompleted() {
        // Forwarded unchanged. For the USB doctor this switches to the state in which a lost
        // device is reported as unavailable instead of disconnected.
        doctor.accessorySetupCompleted();
    }

}
