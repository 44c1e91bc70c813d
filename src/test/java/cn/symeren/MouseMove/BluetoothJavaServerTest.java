/*
 * Runs the Bluetooth mode end to end on BlueCove's in-process emulator. The app's server uses the
 * test thread's emulated device, and a second emulated stack plays the phone. The phone finds the
 * service by SPP_UUID, sends two move lines and waits until the last one is logged before hanging
 * up. The pointer must then sit at the sum of both moves.
 */
package cn.symeren.MouseMove;

import static cn.symeren.MouseMove.MouseMoveTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import javafx.application.Platform;
import org.junit.jupiter.api.Test;

class BluetoothJavaServerTest {

    @Test
    void bluetoothMovesPointer() throws Exception {
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();// 电脑的模拟蓝牙设备, 程序的各个线程都用它
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        Platform.startup(() -> {
        });
        // Keeps the JavaFX runtime running when the app's windows are closed or hidden.
        Platform.setImplicitExit(false);
        MouseMove app = launch();
        choose(app, 1);
        assertEquals("无线鼠标电脑端(蓝牙方式)", fx(() -> app.primaryStage.getTitle()));
        await(() -> log(app).contains("等待手机连接"));
        new Robot().mouseMove(300, 300);
        Point p0 = MouseInfo.getPointerInfo().getLocation();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Errors in the phone thread are stored in failure, because an assertion thrown there
        // would not fail this test. join waits for that thread to finish.
        EmulatorTestsHelper.runNewEmulatorStack(() -> {// 手机: 另一个模拟蓝牙设备
            try {
                String url = LocalDevice.getLocalDevice().getDiscoveryAgent()
                        .selectService(BluetoothJavaServer.SPP_UUID, ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                StreamConnection phone = (StreamConnection) Connector.open(url);
                OutputStream out = phone.openOutputStream();
                out.write("move 20 30\nmove -4 -4\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                await(() -> log(app).contains("执行命令:move -4 -4"));
                phone.close();
            } catch (Throwable ex) {
                failure.set(ex);
            }
        }).join();
        assertNull(failure.get());
        // From p0 the moves add (20, 30) and (-4, -4), which gives a net (16, 26).
        assertEquals(new Point(p0.x + 16, p0.y + 26), MouseInfo.getPointerInfo().getLocation());
    }
}
