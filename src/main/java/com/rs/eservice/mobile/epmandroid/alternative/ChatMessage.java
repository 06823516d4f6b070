package com.rs.eservice.mobile.epmandroid.alternative;

/**
 * One chat message as sent over the WebSocket, serialized by Jackson through its getters and
 * setters. A JOIN message announces the sender on the channel and carries no content.
 */
public class ChatMessage {

    public enum MessageType {
        CHAT,
        JOIN
    }

    private String sender;
    private String channel;
    private MessageType type;
    private String content;
    private String id;

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
