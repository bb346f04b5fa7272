package com.jaldarix.ludo.game;

/**
 * One line of the in-game chat list (adapter/ChatAdapter): message text, sender avatar and sender id.
 */
public class ChatMessage {
    private String message;
    private String senderAvatar;
    private String senderId;

    public ChatMessage() {
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }
}
