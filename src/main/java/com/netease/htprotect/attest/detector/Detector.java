package com.netease.htprotect.attest.detector;

import com.netease.htprotect.attest.AttestationSession;

/**
 * One keystore check run against an attestation session. detect gives the verdict (true: an
 * anomaly was seen) and isSupported whether the device offers what the check probes; each detector
 * overrides the one that it answers, and the other keeps this neutral answer.
 */
public abstract class Detector {

    public boolean detect(AttestationSession session) throws Exception {
        return false;
    }

    public boolean isSupported(AttestationSession session) throws Exception {
        return true;
    }
}
