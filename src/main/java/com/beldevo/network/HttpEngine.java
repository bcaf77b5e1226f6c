/*
 * Fetches a device's info page with HTTP Basic authentication and parses the body as Java
 * properties text, kept for the three getters. Download answers true only when all three keys
 * parse as integers, so after a true the getters can be called without an exception.
 */
package com.beldevo.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

// Probes a device over HTTP: its answer names "ServerType=", "CmdPort=" and "DataPort=", one a line.
public class HttpEngine {
    private static final int TIMEOUT        = 5000;

    private Properties       m_ServerInfo   = new Properties();

    public boolean Download(String strUrl, String strUserName, String strPassword) {
        try {
            HttpURLConnection iConnection = (HttpURLConnection) new URL(strUrl).openConnection();
            iConnection.setConnectTimeout(TIMEOUT);
            iConnection.setReadTimeout(TIMEOUT);
            String strCredentials = strUserName + ":" + strPassword;
            // The user:password text is UTF-8 encoded and then Base64 encoded, so admin and 1234
            // give the header "Basic YWRtaW46MTIzNA==".
            iConnection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(strCredentials.getBytes(StandardCharsets.UTF_8)));
            try (InputStream iInput = iConnection.getInputStream()) {
                m_ServerInfo.load(iInput);
            }
            // each throws when the answer lacks its line
            GetServerType();
            GetServerCmdPort();
            GetSeverDataPort();
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public int GetServerType() {
        // Integer.parseInt throws NumberFormatException on a missing or non-decimal value.
        return Integer.parseInt(m_ServerInfo.getProperty("ServerType"));
    }

    public int GetServerCmdPort() {
        return Integer.parseInt(m_ServerInfo.getProperty("CmdPort"));
    }

    public int GetSeverDataPort() {
        return Integer.parseInt(m_ServerInfo.getProperty("DataPort"));
    }
}
