package com.fentanix.pch;

/**
 * handler methods for responding to PerfDump-related requests
 *
 * @see PerfMonServer
 */

public interface PCHcallable {

    /**
     * PCH::getHealth() provides a method to override the health status
     * that is usually provided by the perfmon library.  It returns
     * a boolean that is considered appended to the <CODE>health</CODE>
     * attribute of the <CODE>PCH</CODE> object.
     *
     * @return	the health of the program from the perspective of
     * 		the server
     */
    public abstract boolean getHealth();

    /**
     * The <CODE>processCustomMessage()</CODE> handler is called
     * when a message is passed from PerfDump's Javascript
     * interface to the server.  It has the following syntax:
     *
     * <PCHcallable requestString="message"
     *              requestUrl="url"/>
     *
     * @param msg	the content of the PCHcallable's 'requestString'
     * 		attribute
     */
    public abstract void processCustomMessage(String msg);
}
