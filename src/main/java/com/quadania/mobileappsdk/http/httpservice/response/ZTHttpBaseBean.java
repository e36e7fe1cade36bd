package com.quadania.mobileappsdk.http.httpservice.response;

/** A server answer: the body as received and the code that it carries ("code", -1 if none). */
public class ZTHttpBaseBean {
    public int errorCode;
    public String rawResponse;
}
