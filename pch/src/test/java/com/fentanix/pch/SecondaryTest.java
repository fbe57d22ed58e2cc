/*
 * Starts a primary Listener, connects a manager to it, then starts a second Listener configured
 * with the same port and checks three things: the connected manager receives a Registered line
 * naming the secondary port, a manager that connects later gets the primary's greeting followed at
 * once by that line, and the secondary port answers with the secondary's own greeting.
 */
package com.fentanix.pch;

import static org.junit.Assert.assertEquals;

import com.fentanix.pch.PchTestSupport.Manager;

import org.junit.Test;

public class SecondaryTest {

    @Test
    public void aSecondListenerOnTheSamePortRegistersWithThePrimary() throws Exception {
        int port = PchTestSupport.freePort();
        int secondaryPort = PchTestSupport.freePort();
        Listener primary = PchTestSupport.start(port, "Primary", null, "secondary_port=" + secondaryPort);
        Listener secondary = null;
        try (Manager m = new Manager(port)) {
            m.greeting();
            secondary = PchTestSupport.start(port, "Secondary", null, "secondary_port=" + secondaryPort);
            assertEquals("Registered\b" + secondaryPort, m.lineStartingWith("Registered\b"));

            try (Manager late = new Manager(port)) {
                assertEquals("Primary", late.greeting().get("app_name"));
                // The registration is replayed to a manager that connects after it happened, right
                // after the greeting.
                assertEquals("Registered\b" + secondaryPort, late.readLine());
            }
            try (Manager toSecondary = new Manager(secondaryPort)) {
                assertEquals("Secondary", toSecondary.greeting().get("app_name"));
            }
        } finally {
            // secondary stays null if its start threw, so only a started secondary is shut down.
            if (secondary != null)
                secondary.shutdown();
            primary.shutdown();
        }
    }
}
