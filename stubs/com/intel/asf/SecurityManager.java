package com.intel.asf;

/*
 * Stand-in of the Intel ASF (Android security framework) client: the device service it talks to
 * cannot be had, so the manager is there but offers no interface (getInterface throws
 * UnavailableInterfaceException), as on a device without ASF.
 */
public class SecurityManager {
    private static final SecurityManager INSTANCE = new SecurityManager();

    public static SecurityManager getInstance() {
        return INSTANCE;
    }

    public Object getInterface(String name, InterfaceVersion version)
            throws AccessDeniedException, UnavailableInterfaceException, UnsupportedInterfaceException {
        throw new UnavailableInterfaceException(name + " is not available on this device");
    }
}
