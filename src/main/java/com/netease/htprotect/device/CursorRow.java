package com.netease.htprotect.device;

/** The fields of one provider row: text, code and expiry (ms). */
final class CursorRow {
    String text;
    int code;
    long expiry;
}
