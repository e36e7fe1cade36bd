/*
 * Stand-in for the Fanbook SDK (com.fanbook.sdk), which no registry serves: a share request.
 */
package com.fanbook.sdk.model.send;

import com.fanbook.sdk.model.media.ImageObject;

public class SendShare {

    public static class Req {
        public final ImageObject media;

        public Req(ImageObject media) {
            this.media = media;
        }
    }
}
