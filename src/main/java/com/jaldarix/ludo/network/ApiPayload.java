package com.jaldarix.ludo.network;

/**
 * Declares no fields; ApiResponse uses it as the type of its payload.
 */
public class ApiPayload {
}
