import com.fentanix.pch.Event;
import com.fentanix.pch.Listener;
import com.fentanix.pch.PCHeventClass;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The host program's part: create a Listener, report each user name read on
 * standard input as usage and as an event, and shut the Listener down when
 * input ends. Managers connect to port 32775 meanwhile.
 */
public class ListenerExample {
    public static void main(String[] args) throws Exception {
        // Gives log4j a console appender, so the Listener's log lines are printed.
        org.apache.log4j.BasicConfigurator.configure();
        // The two-argument constructor leaves guid and instance unset and the Listener enabled.
        Listener listener = new Listener("ListenerExample", "1.0");
        Event logins = listener.lookupEvent(PCHeventClass.USER, "Logins");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String name;
        while ((name = in.readLine()) != null) {
            // Blank lines are skipped and names are trimmed, so " bob " and "bob" count as one
            // user.
            if (name.trim().length() == 0)
                continue;
            listener.usage(name.trim());
            logins.recordEvent();
        }
        // Shut down before main returns, so the Listener releases its sockets and timers.
        listener.shutdown();
    }
}
