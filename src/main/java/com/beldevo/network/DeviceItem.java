/*
 * A plain record for one device, filled by GlobalUnit from preferences and by ServerBase after a
 * login. GlobalUnit saves the names, addresses, credentials, MAC, type, channel count and both
 * push fields; the client, ports and login flags live only in memory.
 */
package com.beldevo.network;

public class DeviceItem {
    public ServerBase m_ServerClient      = null;
    public String     m_strServerName     = null;
    public String     m_strServerAddress  = null;
    public String     m_strLocalAddress   = null;
    public String     m_strUserName       = null;
    public String     m_strPassword       = null;
    public String     m_strMac            = null;
    public int        m_iServerCmdPort    = 0;
    public int        m_iServerDataPort   = 0;
    public int        m_iDeviceType       = 0;
    public int        m_iTotalChannelCount = 0;
    public long       m_lOpenPushChannel  = -1;
    public boolean    m_bOpenPushState    = false;
    public boolean    m_bLoginState       = false;
    public boolean    m_bLoginDevice      = false;
}
