/*
 * Contract for sending one message and reporting success as a boolean.
 */
package com.fentanix.pch.internal;

public interface
Sender {
    boolean send(String message);
}
