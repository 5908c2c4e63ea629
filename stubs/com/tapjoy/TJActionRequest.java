/*
 * Stand-in for the Tapjoy ad SDK: an action that placement content asks of the app.
 */
package com.tapjoy;

public interface TJActionRequest {
}
