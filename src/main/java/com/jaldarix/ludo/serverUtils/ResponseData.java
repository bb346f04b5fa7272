/*
 * Empty payload type for the "c" field of ServerResponse.
 */
package com.jaldarix.ludo.serverUtils;

public class ResponseData {
}
