/*
 * Stand-in for the Fanbook SDK (com.fanbook.sdk), which no registry serves: a link to share, with
 * an optional image.
 */
package com.fanbook.sdk.model.media;

public class LinkObject extends ImageObject {
    public String link;
}
