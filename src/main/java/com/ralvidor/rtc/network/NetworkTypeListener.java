package com.ralvidor.rtc.network;

import com.ralvidor.rtc.network.model.NetworkType;

public interface NetworkTypeListener {
    void onNetworkTypeChanged(NetworkType networkType);

    void onNetworkDisconnected();
}
