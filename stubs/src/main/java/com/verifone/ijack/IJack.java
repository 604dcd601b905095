// Stand-in for the Verifone E105 audio-jack library: a plain stand-in for the device behind the
// jack. It keeps the listener given to Init, finds a link config when searched, and answers each
// block sent while started by handing the same block back as the device's reply.
package com.verifone.ijack;

import android.media.AudioManager;

public class IJack {

    public static final int OK = 0;
    public static final int ERROR_NOT_CONNECTED = -11;

    private IJackMessageListener listener;
    private IJackLinkConfig linkConfig;
    private boolean started;

    public int Init(AudioManager audioManager, IJackMessageListener listener, String logPath) {
        this.listener = listener;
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
        return OK;
    }

    public int SendMessage(byte[] block) {
        if (!started || listener == null) {
            return ERROR_NOT_CONNECTED;
        }
        listener.onIJackMessage(block);
        return OK;
    }
}
