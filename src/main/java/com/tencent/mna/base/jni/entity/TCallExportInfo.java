package com.tencent.mna.base.jni.entity;

/**
 * Export data of a call, filled by native code. The Java side only holds it
 * (NetAddressInfo.exportInfo) and reads none of its members.
 */
public class TCallExportInfo {
}
