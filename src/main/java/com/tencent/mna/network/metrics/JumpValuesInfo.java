package com.tencent.mna.network.metrics;

/**
 * MNA 探测统计簇信息
 */
public class JumpValuesInfo {

    /**
     * This field has no j-number; toString prints it first as isInPvp.
     */
    public boolean inPvp;

    // 探测延迟列表
    public String delays = "-1";

    // j1 – 探测时间戳
    public long timestamp = -1L;

    // j2 – 当前网络类型
    public int curNetType = -1;

    // j3 – 阶段
    public int stage = -1;

    // j4 – 修正的直连延时
    public int modifiedDirectDelay = -1;

    // j5 – 修正的中继延时
    public int modifiedForwardDelay = -1;

    // j6 – 路由器延时
    public int routerDelay = -1;

    // j7 – 分发master延时
    public int dispatchMasterDelay = -1;

    // j8 – 边缘延时
    public int edgeDelay = -1;

    // j9 – 复测时延
    public int reTestDelay = -1;
    // j10 – 上一次延时
    public int lastDelay = -1;

    // j11 – 等级
    public int level = -1;

    // j12 – 周边终端数
    public int neighTerminalNum = -1;
    // j13 – wifi信道
    public int wifiChannelId = -1;
    // j14 – 当前AP数
    public int currentApNum = -1;
    // j15 – 周边AP数
    public int neighApNum = -1;
    // j16 – 搜索到的AP数
    public int searchApNum = -1;
    // j17 – wifi速率
    public int linkSpeed = -1;

    // j18 – 上一个网络类型
    public int lastNetType = -1;

    // j19 – 经度
    public double longitude = -1;

    // j20 – 纬度
    public double latitude = -1;

    // j21 – 信号dbm
    public int dbm = -1;

    // j22 – 跳的个数
    public int nexthop = -1;

    // j23 – 信噪比SINR (Signal to interference plus noise ratio)
    public int sinr = -1;

    // j24 – 小区编号
    public String cid = "0_0_0_0";

    // j25 – 信号强度
    public int rsrp = -1;

    // j26 – 信号质量
    public int rsrq = -1;

    // j27 – 是否使用ping
    public int useping = -1;

    // j28 – ping的地址
    public String pingIp = "-1";

    /**
     * Only inPvp is set. Every j field keeps its unset value: -1 for numbers, "-1" for delays and
     * pingIp, and "0_0_0_0" for cid.
     */
    public JumpValuesInfo(boolean isInPvp) {
        inPvp = isInPvp;
    }

    /**
     * Same as the one-argument form, but also fills j9.
     */
    public JumpValuesInfo(boolean isInPvp, int reTestDelay) {
        inPvp = isInPvp;
        this.reTestDelay = reTestDelay;
    }

    @Override
    public String toString() {
        // The jN labels here must match the jN numbers in the field comments. String fields are
        // wrapped in single quotes and numbers are not. Some labels carry an extra "_c_"; they are
        // kept as they stand.
        return "JumpValuesInfo{" +
                "isInPvp=" + inPvp +
                ", delays='" + delays + '\'' +
                ", j1_timestamp=" + timestamp +
                ", j2_curNetType=" + curNetType +
                ", j3_stage=" + stage +
                ", j4_modifiedDirectDelay=" + modifiedDirectDelay +
                ", j5_modifiedForwardDelay=" + modifiedForwardDelay +
                ", j6_routerDelay=" + routerDelay +
                ", j7_dispatchMasterDelay=" + dispatchMasterDelay +
                ", j8_edgeDelay=" + edgeDelay +
                ", j9_reTestDelay=" + reTestDelay +
                ", j10_lastDelay=" + lastDelay +
                ", j11_level=" + level +
                ", j12_c_neighTerminalNum=" + neighTerminalNum +
                ", j13_c_wifiChannelId=" + wifiChannelId +
                ", j14_c_currentApNum=" + currentApNum +
                ", j15_c_neighApNum=" + neighApNum +
                ", j16_c_searchApNum=" + searchApNum +
                ", j17_linkSpeed=" + linkSpeed +
                ", j18_lastNetType=" + lastNetType +
                ", j19_c_longitude=" + longitude +
                ", j20_c_latitude=" + latitude +
                ", j21_dbm=" + dbm +
                ", j22_nexthop=" + nexthop +
                ", j23_c_sinr=" + sinr +
                ", j24_cid='" + cid + '\'' +
                ", j25_rsrp=" + rsrp +
                ", j26_rsrq=" + rsrq +
                ", j27_useping=" + useping +
                ", j28_pingip='" + pingIp + '\'' +
                '}';
    }

}
