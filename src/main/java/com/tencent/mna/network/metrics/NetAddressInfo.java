/*
 * Holds the addressing details of one connection: local, remote, gateway and DNS IPs, the remote
 * port, a carrier code, a region and an object exported to native code. Fields are public and
 * start at placeholder defaults.
 */
package com.tencent.mna.network.metrics;

import com.tencent.mna.base.jni.entity.TCallExportInfo;

/**
 * 网络地址信息
 */
public class NetAddressInfo {

    /**
     * 本地IP
     */
    public String localIp = "0.0.0.0";

    /**
     * 远程IP
     */
    public String remoteIp = "0.0.0.0";

    /**
     * 网关IP
     */
    public String gatewayIp = "0.0.0.0";

    /**
     * dns IP
     */
    public String dnsIp = "0.0.0.0";

    /**
     * 导出到native的信息
     */
    public TCallExportInfo exportInfo = null;

    /**
     * 远程端口
     */
    public int port = 1000;

    /**
     * carrier code
     */
    public String carrier = "default";

    /**
     * 所在的大区
     */
    public String region = "default";

    public NetAddressInfo() {
    }

    /**
     * The region and exportInfo are not set here and keep their defaults.
     */
    public NetAddressInfo(String localIp, String remoteIp, String gatewayIp, String dnsIp, int port, String carriers) {
        this.localIp = localIp;
        this.remoteIp = remoteIp;
        this.gatewayIp = gatewayIp;
        this.dnsIp = dnsIp;
        this.port = port;
        this.carrier = carriers;
    }
}
