/*
 * Stand-in, not the real class: com.sun.net.ssl.internal.ssl.Provider came with JDK 1.4 to 8 and
 * is gone from current JDKs. Settle installs it in its static block; named "SunJSSE", it leaves
 * the JDK's own SunJSSE, which does the TLS work, in place.
 */
package com.sun.net.ssl.internal.ssl;

/**
 * Registers no services, unlike the real provider class.
 */
public final class Provider extends java.security.Provider
{
    public Provider()
    {
        super("SunJSSE", 1.0, "Stand-in for the old JSSE provider class");
    }
}
