/*
 * Drives Login end to end against local servers started from DeviceStandIn.main and
 * TraversalStandIn.main on daemon threads, each on a port found free just before. Results come
 * back two ways: error codes through the Login callback, queued in m_Reports and polled for up to
 * 15 s, and successes through the device list. That list is read from GlobalUnit.m_GlobalItem
 * (Listed) or from a fresh GlobalUnit loaded from preferences (Saved), which shows what
 * WriteDevice stored. setUp replaces the global list before every test.
 */
package com.beldevo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.DeviceStandIn;
import standin.TraversalStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Every device gets this MAC, and PushMessageServiceTest reuses it to match pushes to a listed
     * device.
     */
    static final String                MAC      = "00:11:22:33:44:55";

    private Context                    m_iContext;
    /**
     * Each callback report is queued as {client, code}, so index 0 is the client and index 1 the
     * code.
     */
    private BlockingQueue<Object[]>    m_Reports = new LinkedBlockingQueue<Object[]>();

    @Before
    public void setUp() {
        m_iContext = RuntimeEnvironment.getApplication();
        GlobalUnit.m_GlobalItem = new GlobalUnit(m_iContext);
    }

    /**
     * Port 0 lets the OS pick a port, which is released again before use, so it is only likely,
     * not certain, to be free when the server binds.
     */
    static int FreePort() throws Exception {
        try (ServerSocket iSocket = new ServerSocket(0)) {
            return iSocket.getLocalPort();
        }
    }

    // a device stand-in (user admin, password 1234, 4 channels); answers its HTTP address
    static String StartDevice(int iServerType, String strSerial, int iHttpPort, int iCmdPort) throws Exception {
        String[] args = { "" + iHttpPort, "" + iCmdPort, "0", "" + iServerType, "admin", "1234", strSerial, "4", MAC };
        StartStandIn(() -> DeviceStandIn.main(args));
        return "127.0.0.1:" + iHttpPort;
    }

    static String StartDevice(int iServerType, String strSerial) throws Exception {
        return StartDevice(iServerType, strSerial, FreePort(), FreePort());
    }

    interface Main {
        void run() throws Exception;
    }

    /**
     * The fixed 300 ms sleep gives the server time to bind. An exception from it is rethrown on
     * its own thread only and does not reach the test.
     */
    static void StartStandIn(Main iMain) throws Exception {
        Thread iThread = new Thread(() -> {
            try {
                iMain.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        iThread.setDaemon(true);
        iThread.start();
        Thread.sleep(300);
    }

    /**
     * Checks the condition, then the deadline, every 100 ms; a condition already true returns at
     * once.
     */
    static void WaitFor(BooleanSupplier iCondition, int iSeconds) throws Exception {
        long end = System.currentTimeMillis() + iSeconds * 1000L;
        while (!iCondition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    private Login NewLogin(String strName, String strAddress, String strLocal, String strPassword, boolean bNeedAdd,
            int iLoginFirst) {
        return new Login(m_iContext, (client, code) -> m_Reports.add(new Object[] { client, code }), strName,
                strAddress, strLocal, "admin", strPassword, bNeedAdd, iLoginFirst, 1);
    }

    private Object[] Report() throws Exception {
        // Returns null after 15 s without a report, so Report()[1] then throws
        // NullPointerException rather than failing an assertion.
        return m_Reports.poll(15, TimeUnit.SECONDS);
    }

    private DeviceItem Saved(String strAddress) {
        // A fresh GlobalUnit rereads SharedPreferences, so a non-null result means WriteDevice
        // stored the device.
        return new GlobalUnit(m_iContext).getDeviceItem(strAddress);
    }

    private DeviceItem Listed(String strAddress) {
        // The in-memory list, which alone holds runtime fields such as m_ServerClient and
        // m_bLoginState.
        return GlobalUnit.m_GlobalItem.getDeviceItem(strAddress);
    }

    /**
     * Lists a device by hand, unsaved, with push on and the given mask, for the re-login tests.
     */
    private void AddListed(String strAddress, long lOpenPushChannel) {
        DeviceItem iItem = new DeviceItem();
        iItem.m_strServerName = "DVR";
        iItem.m_strServerAddress = strAddress;
        iItem.m_lOpenPushChannel = lOpenPushChannel;
        iItem.m_bOpenPushState = true;
        GlobalUnit.m_GlobalItem.AddDeviceItem(iItem);
    }

    @Test
    public void firstLoginAddsTheDeviceUnderADistinctNameAndSavesIt() throws Exception {
        String strFirst = StartDevice(8, "S1");
        NewLogin("DVR", strFirst, null, "1234", true, 0);
        WaitFor(() -> Saved(strFirst) != null, 15);
        DeviceItem iItem = Listed(strFirst);
        assertEquals("DVR", iItem.m_strServerName);
        assertTrue(iItem.m_bLoginState && iItem.m_bLoginDevice);
        // The full mask for 4 channels: (1 << 4) - 1 = 15.
        assertEquals(15, iItem.m_lOpenPushChannel);
        assertEquals(ServerDVR4.class, iItem.m_ServerClient.getClass());

        // the local address is probed and connected in place of the server address, which answers nothing
        String strServer = "127.0.0.1:" + FreePort();
        String strLocal = StartDevice(6, "S2");
        NewLogin("DVR", strServer, strLocal, "1234", true, 0);
        WaitFor(() -> Saved(strServer) != null, 15);
        // "DVR" is already taken by the first device, so GetDistinctServerName gives "DVR(1)".
        assertEquals("DVR(1)", Saved(strServer).m_strServerName);
        assertEquals(strLocal, Listed(strServer).m_strLocalAddress);
        assertEquals(ServerDVR3.class, Listed(strServer).m_ServerClient.getClass());
        // Successful logins send nothing through the callback.
        assertTrue(m_Reports.isEmpty());
    }

    @Test
    public void loginErrorsReachTheApp() throws Exception {
        NewLogin("DVR", StartDevice(8, "S1"), null, "wrong", true, 0);
        // Code 1: the device refuses the password "wrong".
        assertEquals(1, Report()[1]);
        NewLogin("DVR", "127.0.0.1:" + FreePort(), null, "1234", true, 0);
        // Nothing listens on that port, and the test expects 101.
        assertEquals(101, Report()[1]);
        NewLogin("DVR", StartDevice(2, "S1"), null, "1234", true, 0);
        // A device reporting server type 2 is expected to give 102.
        assertEquals(102, Report()[1]);
    }

    @Test
    public void serialLogsInThroughTheTraversalServer() throws Exception {
        int iCmdPort = FreePort();
        int iPort = FreePort();
        StartDevice(8, "AB12CD34", FreePort(), iCmdPort);
        StartStandIn(() -> TraversalStandIn.main(new String[] { "" + iPort, "AB12CD34=4@127.0.0.1:" + iCmdPort,
                "EF56=3@127.0.0.1:" + iCmdPort }));
        // Set before the serial logins that go through the traversal server.
        GlobalUnit.m_strTraversalAddress = "127.0.0.1:" + iPort;

        NewLogin("Cam", "ab12cd34", null, "1234", true, 0);
        WaitFor(() -> Saved("AB12CD34") != null, 15);
        // The lowercase serial is listed upper-cased, with device type 4 taken from its traversal
        // entry.
        assertEquals(4, Listed("AB12CD34").m_iDeviceType);
        assertEquals(ServerDVR4.class, Listed("AB12CD34").m_ServerClient.getClass());

        NewLogin("Cam", "ef56", null, "1234", true, 0);
        // EF56 is routed to the same device, whose serial is AB12CD34, and 3 is expected.
        assertEquals(3, Report()[1]);
        NewLogin("Cam", "99aa", null, "1234", true, 0);
        // 99AA has no traversal entry, and 101 is expected.
        assertEquals(101, Report()[1]);
    }

    @Test
    public void quietReloginRetriesEachMinuteAndKeepsThePushSettings() throws Exception {
        int iHttpPort = FreePort();
        String strLate = "127.0.0.1:" + iHttpPort;
        String strUp = StartDevice(8, "S1");
        AddListed(strLate, 5);
        AddListed(strUp, -1);
        // Nothing listens on strLate yet; both devices are already listed, so bNeedAdd is false.
        Login iLate = NewLogin("DVR", strLate, "", "1234", false, 1);
        NewLogin("DVR", strUp, "", "1234", false, 1);
        WaitFor(() -> Listed(strUp).m_bLoginState, 15);
        // A listed mask of -1 becomes the full 15 after the login.
        assertEquals(15, Listed(strUp).m_lOpenPushChannel);

        Thread.sleep(1000);
        // The device comes up on strLate's port only after the first attempt has already failed.
        StartDevice(8, "S2", iHttpPort, FreePort());
        assertFalse(Listed(strLate).m_bLoginState);
        // 65 s covers one retry a minute.
        WaitFor(() -> Listed(strLate).m_bLoginState, 65);
        // A mask that was already set stays 5 instead of becoming 15.
        assertEquals(5, Listed(strLate).m_lOpenPushChannel);
        assertTrue(Listed(strLate).m_bOpenPushState);
        // The retry registers this same Login under the address.
        assertSame(iLate, GlobalUnit.m_GlobalItem.GetLoginItem(strLate));
        assertTrue(m_Reports.isEmpty());
    }

    @Test
    public void releaseStopsTheRetriesAndClosesTheConnection() throws Exception {
        String strAddress = StartDevice(8, "S1");
        AddListed(strAddress, -1);
        Login iLogin = NewLogin("DVR", strAddress, "", "1234", false, 1);
        // Stops the pending attempts, so 2 s later the device is still not logged in.
        iLogin.ReleaseTimerAndExit();
        Thread.sleep(2000);
        assertFalse(Listed(strAddress).m_bLoginState);

        // Each release call must close the socket so that the reader thread ends within 5 s.
        for (Runnable iRelease : new Runnable[] { iLogin::ReleaseConnect, iLogin::ReleaseAllResource }) {
            // Reset so that WaitFor sees this round's login and not the previous one.
            Listed(strAddress).m_bLoginState = false;
            iLogin.ConnectServer();
            WaitFor(() -> Listed(strAddress).m_bLoginState, 15);
            SocketEngine iSocket = Listed(strAddress).m_ServerClient.m_SocketEngine;
            iRelease.run();
            iSocket.join(5000);
            assertFalse(iSocket.isAlive());
        }
    }

    @Test
    public void netStateFollowsTheNetwork() throws Exception {
        // Released at once, so no retries run during the network check.
        Login iLogin = NewLogin("DVR", "127.0.0.1:" + FreePort(), "", "1234", false, 1);
        iLogin.ReleaseTimerAndExit();
        // Robolectric's default connectivity counts as usable.
        assertTrue(iLogin.IsNetStateOK(m_iContext));
        for (int iType : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
            shadowOf((ConnectivityManager) m_iContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                    iType, ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, iType, 0, true, State.DISCONNECTED));
        }
        // With both mobile and Wi-Fi shown as disconnected, the check is expected to answer false.
        assertFalse(iLogin.IsNetStateOK(m_iContext));
    }

    @Test
    public void deviceTypePacketChoosesTheClient() throws Exception {
        // packet[12] is the low byte of the fourth little-endian reserve word: 1 makes that word 1
        // and ServerDVR4 is expected, while 0 leaves all four words 0 and ServerDVR3 is expected.
        for (int iReserve = 0; iReserve < 2; iReserve++) {
            Login iLogin = NewLogin("DVR", "127.0.0.1:" + FreePort(), null, "1234", true, 0);
            byte[] packet = new byte[16];
            packet[12] = (byte) iReserve;
            iLogin.OnReceive(packet, 64);
            // The callback's client is the ServerBase subclass that was chosen.
            assertEquals(iReserve == 0 ? ServerDVR3.class : ServerDVR4.class, Report()[0].getClass());
        }
    }
}
