package com.beldevo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PushMessageServiceTest {
    private Server m_Broker = new Server();

    // a frame: header "1111", body length, type 0; body: type, MAC (32 bytes), text
    static byte[] Frame(String strHeader, String strMac, String strText) {
        // 12 header bytes, plus the 36-byte body prefix, plus the text: "Split" gives 53 bytes
        // with a body length of 41. Text length is counted in chars, so it matches the byte count
        // only for ASCII.
        ByteBuffer iBuffer = ByteBuffer.allocate(12 + 36 + strText.length()).order(ByteOrder.LITTLE_ENDIAN);
        // After the flag come the body length, a header type of 0, then the body's own type 0.
        iBuffer.put(strHeader.getBytes(StandardCharsets.UTF_8)).putInt(36 + strText.length()).putInt(0).putInt(0);
        // The MAC is zero-padded or cut to 32 bytes.
        iBuffer.put(Arrays.copyOf(strMac.getBytes(StandardCharsets.UTF_8), 32));
        return iBuffer.put(strText.getBytes(StandardCharsets.UTF_8)).array();
    }

    void Publish(byte[] payload) {
        // QoS 0 to subscribers of ProvisionCam, with "test" as the publishing client ID.
        m_Broker.internalPublish(MqttMessageBuilders.publish().topicName("ProvisionCam").qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.wrappedBuffer(payload)).build(), "test");
    }

    /**
     * Waits up to 10 s for at least iCount notifications, then returns every one posted so far.
     */
    List<Notification> Shown(int iCount) throws Exception {
        NotificationManager iManager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        LoginTest.WaitFor(() -> shadowOf(iManager).getAllNotifications().size() >= iCount, 10);
        return shadowOf(iManager).getAllNotifications();
    }

    @Test
    public void alarmPushesShowAsNotifications() throws Exception {
        // The dashed MAC in the first frame normalizes to this item's "001122334455", which the
        // title "Gate" confirms.
        GlobalUnit.m_GlobalItem = new GlobalUnit(RuntimeEnvironment.getApplication());
        DeviceItem iItem = new DeviceItem();
        iItem.m_strServerName = "Gate";
        iItem.m_strServerAddress = "127.0.0.1:1";
        iItem.m_strMac = GlobalUnit.GetMacFormat(LoginTest.MAC);
        GlobalUnit.m_GlobalItem.AddDeviceItem(iItem);

        ServiceController<PushMessageService> iService = Robolectric.buildService(PushMessageService.class).create()
                .startCommand(0, 1);
        // Lets the first connection attempt happen while no broker is running.
        Thread.sleep(1000);

        // the broker comes up after the service's first try
        CountDownLatch iSubscribed = new CountDownLatch(1);
        Properties iConfig = new Properties();
        iConfig.setProperty("host", "127.0.0.1");
        iConfig.setProperty("port", "1883");
        // In-memory only and without telemetry, so nothing outlives the broker.
        iConfig.setProperty("persistence_enabled", "false");
        iConfig.setProperty("telemetry_enabled", "false");
        m_Broker.startServer(new MemoryConfig(iConfig), List.of(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "test";
            }

            // Counts down when the service's client subscribes, once a retry reaches the broker.
            @Override
            public void onSubscribe(InterceptSubscribeMessage message) {
                iSubscribed.countDown();
            }

            // Left empty, so session errors are ignored.
            @Override
            public void onSessionLoopError(Throwable error) {
            }
        }));
        try {
            // 20 s leaves room for several 3 s reconnect rounds.
            assertTrue(iSubscribed.await(20, TimeUnit.SECONDS));
            Publish(Frame("1111", "00-11-22-33-44-55", "Motion on channel 1"));
            Notification iShown = Shown(1).get(0);
            assertEquals("Gate", iShown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Motion on channel 1", iShown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            byte[] frame = Frame("1111", LoginTest.MAC, "Split");
            // The first 20 bytes hold the whole 12-byte header and 8 body bytes; the rest follows
            // 300 ms later, and exactly one notification must result.
            Publish(Arrays.copyOfRange(frame, 0, 20));
            Thread.sleep(300);
            Publish(Arrays.copyOfRange(frame, 20, frame.length));
            assertEquals("Split", Shown(2).get(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            // A MAC that isn't listed and a header other than "1111" must both post nothing, and
            // "After" shows that later frames are still handled.
            Publish(Frame("1111", "66:77:88:99:AA:BB", "Unknown"));
            Publish(Frame("2222", LoginTest.MAC, "Bad header"));
            Thread.sleep(300);
            Publish(Frame("1111", LoginTest.MAC, "After"));
            List<Notification> shown = Shown(3);
            // The extra 300 ms lets a stray fourth notification arrive before the count is
            // checked.
            Thread.sleep(300);
            assertEquals(3, shown.size());
            assertEquals("After", shown.get(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        } finally {
            // Destroying the service and stopping the broker in finally frees port 1883 even when
            // an assertion fails.
            iService.destroy();
            m_Broker.stopServer();
        }
    }
}
