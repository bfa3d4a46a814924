/*
 * Holds details of a remote server in mutable fields, each with a getter and setter and no other
 * logic. Unset fields keep their defaults of null, false and 0.
 */
package org.ellaria.common.cli;

/**
 * Information about a remote server.
 */
public class ServerInfo
{
    /**
     * Any text field may stay null; getServerInfoWithFormat prints a null as an empty value.
     */
    protected String product;
    protected String baseUrl;
    protected String licenseMessage;
    protected boolean connectorAvailable;
    /**
     * Printed under the label Response time (ms), so it is kept in milliseconds.
     */
    protected long responseTime;

    public String getProduct()
    {
        return product;
    }

    public void setProduct(String product)
    {
        this.product = product;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public String getLicenseMessage()
    {
        return licenseMessage;
    }

    public void setLicenseMessage(String licenseMessage)
    {
        this.licenseMessage = licenseMessage;
    }

    public boolean getConnectorAvailable()
    {
        return connectorAvailable;
    }

    public void setConnectorAvailable(boolean connectorAvailable)
    {
        this.connectorAvailable = connectorAvailable;
    }

    public long getResponseTime()
    {
        return responseTime;
    }

    public void setResponseTime(long responseTime)
    {
        this.responseTime = responseTime;
    }
}
