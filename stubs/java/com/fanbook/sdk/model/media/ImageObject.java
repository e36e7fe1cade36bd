/*
 * Stand-in for the Fanbook SDK (com.fanbook.sdk), which no registry serves: an image to share,
 * a local path or a network url, with the text and the server (guild) it goes to.
 */
package com.fanbook.sdk.model.media;

public class ImageObject {
    public String desc;
    public String inviteCode;
    public String guildId;
    public String image;

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setInviteCode(String inviteCode) {
        this.inviteCode = inviteCode;
    }

    public void setGuildId(String guildId) {
        this.guildId = guildId;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
