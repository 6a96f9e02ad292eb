/*
 * Holds the backed-up device's name and firmware version, fixed in the constructor and read back
 * through the two getters.
 */
package de.evbelor.net;

/**
 * Information about the device that is backed up.
 */
public class ExtHostInformation
{
    private final String epName;
    private final String fwVersion;

    public ExtHostInformation (String epName, String fwVersion)
    {
        this.epName = epName;
        this.fwVersion = fwVersion;
    }

    public String getEpName ()
    {
        return epName;
    }

    public String getFwVersion ()
    {
        return fwVersion;
    }
}
