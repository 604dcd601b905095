// Stand-in for the Verifone E105 audio-jack library: a plain stand-in for the device behind the
// jack. It keeps the listener given to Init, finds a link config when searched, and keeps a config
// saved with SetLinkConfig for the phone (the AudioManager given to Init), so a later IJack on it
// has one. The device answers each block sent while started with the same block, from the
// library's own receive thread, one block after another, each after the time a block takes on the
// audio link.
package com.verifone.ijack;

import android.media.AudioManager;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IJack {

    public static final int OK = 0;
    public static final int ERROR_NOT_CONNECTED = -11;

    /**
     * Milliseconds a block takes on the audio link.
     */
    static final long BLOCK_MILLIS = 40;

    private static final Map<AudioManager, IJackLinkConfig> SAVED_LINK_CONFIGS = Collections.synchronizedMap(new WeakHashMap<>());

    private volatile IJackMessageListener listener;
    private AudioManager audioManager;
    private IJackLinkConfig linkConfig;
    private volatile boolean started;
    private ExecutorService receiveThread;

    public int Init(AudioManager audioManager, IJackMessageListener listener, String logPath) {
        this.audioManager = audioManager;
        this.listener = listener;
        linkConfig = SAVED_LINK_CONFIGS.get(audioManager);
        receiveThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "IJackReceive");
            thread.setDaemon(true);
            return thread;
        });
        return OK;
    }

    public int Start() {
        started = true;
        return OK;
    }

    public int Stop() {
        started = false;
        return OK;
    }

    public int Deinit() {
        started = false;
        listener = null;
        if (receiveThread != null) {
            receiveThread.shutdownNow();
        }
        return OK;
    }

    /**
     * Reports the start at once and the found config from another thread.
     */
    public int SearchLinkConfig(String name, String logName) {
        final IJackMessageListener searchListener = listener;
        if (searchListener == null) {
            return ERROR_NOT_CONNECTED;
        }
        searchListener.onIJackLinkConfigStart();
        new Thread(() -> {
            searchListener.onIJackLinkConfigMessage("searching " + name);
            searchListener.onIJackLinkConfigDone(true, new IJackLinkConfig());
        }, "IJackLinkConfigSearch").start();
        return OK;
    }

    public boolean HasLinkConfig() {
        return linkConfig != null;
    }

    public int SetLinkConfig(IJackLinkConfig linkConfig, boolean save) {
        this.linkConfig = linkConfig;
        if (save) {
            SAVED_LINK_CONFIGS.put(audioManager, linkConfig);
        }
        return OK;
    }

    public int SendMessage(byte[] block) {
        if (!started || listener == null) {
            return ERROR_NOT_CONNECTED;
        }
        final byte[] answer = block.clone();
        receiveThread.execute(() -> {
            try {
                Thread.sleep(BLOCK_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            IJackMessageListener receiver = listener;
            if (started && receiver != null) {
                receiver.onIJackMessage(answer);
            }
        });
        return OK;
    }
}
