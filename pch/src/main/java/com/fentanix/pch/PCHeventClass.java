package com.fentanix.pch;

import java.util.HashMap;
import java.util.Map;

/**
 * class used to tag a PCH event.  These are uses as tags for the
 * inserted descriptions and the total summary.<p>
 * The OpenPCH provides a way to logically separate events into categories.
 * Each PCH has an eventClass, which currently has the range [0,4].
 */

public final class PCHeventClass {

    private final int m_value;
    /**
     * Declared before the constants below: static fields initialize in textual order, so placed
     * after them it would still be null when getInstanceFromInt runs.
     */
    private static final transient Map m_instances = new HashMap(5);

    private PCHeventClass(int value) {
        m_value = value;
	// This registration lets getInstanceFromInt return the existing instance for a repeated value.
	m_instances.put(value, this);
    }

    public final int toInt() { return m_value; }

    public static final PCHeventClass RPC = getInstanceFromInt(0);
    public static final PCHeventClass DISK = getInstanceFromInt(1);
    public static final PCHeventClass NETWORK = getInstanceFromInt(2);
    public static final PCHeventClass CPU = getInstanceFromInt(3);
    public static final PCHeventClass USER = getInstanceFromInt(4);

    private static PCHeventClass getInstanceFromInt(int value) {
	PCHeventClass pchc = ((PCHeventClass)(m_instances.get(value)));
	if (pchc == null) {
	    pchc =  new PCHeventClass(value);
	}
	return pchc;
    }

    private Object readResolve() {
	return getInstanceFromInt(m_value);
    }
}
