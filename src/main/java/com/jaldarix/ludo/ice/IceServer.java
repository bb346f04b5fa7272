package com.jaldarix.ludo.ice;

/**
 * One ICE server entry of the stored TURN/STUN list (VoiceChatPrefs.getTurnData, JSON array).
 */
public class IceServer {
    public String url;
    public String username;
    public String credential;
}
