package com.jaldarix.ludo.dialog;

/**
 * Type of BaseLudoActivity's gameDialog field; nothing calls a member of it.
 */
public class GameDialog {
}
