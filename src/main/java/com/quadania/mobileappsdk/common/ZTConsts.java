package com.quadania.mobileappsdk.common;

/** The base SDK's settings. */
public class ZTConsts {

    public static class Config {
        /** Base address of the login server; a run points it at the server it talks to. */
        public static String CONFIG_V4_LOGIN_URL = "http://localhost:8686";
    }
}
