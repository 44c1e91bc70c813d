/*
 * Serves mouse commands over Bluetooth. The constructor makes the computer discoverable and
 * registers a serial port service, and run then accepts one phone at a time on that service. Each
 * connection's input stream goes to WifiJavaServer.serve, so both transports share the same line
 * protocol, pointer control and log output.
 */
package cn.symeren.MouseMove;

import java.awt.Robot;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import javafx.scene.control.TextArea;

/**
 * 蓝牙方式的服务器: 开启串口服务(SPP),等待手机连接,执行手机发来的鼠标命令
 */
public class BluetoothJavaServer implements Runnable {

    public static final UUID SPP_UUID = new UUID(0x1101);// 标准串口服务UUID,安卓手机连接它
    private final TextArea ta;
    private final LocalDevice local;
    private final StreamConnectionNotifier notifier;
    private final Robot robot;

    public BluetoothJavaServer(TextArea ta) throws Exception {
        this.ta = ta;
        robot = new Robot();
        local = LocalDevice.getLocalDevice();
        local.setDiscoverable(DiscoveryAgent.GIAC);// 让手机能搜索到电脑
        // Opening a btspp URL on localhost makes this a service that phones find by SPP_UUID. Any
        // failure here or above propagates out of the constructor.
        notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SPP_UUID + ";name=MouseMove");
    }

    @Override
    public void run() {
        while (true) {
            WifiJavaServer.log(ta, "本机蓝牙地址:" + local.getBluetoothAddress() + ",等待手机连接");
            try {
                StreamConnection phone = notifier.acceptAndOpen();
                try {
                    WifiJavaServer.log(ta, "手机已连接:" + RemoteDevice.getRemoteDevice(phone).getBluetoothAddress());
                    WifiJavaServer.serve(phone.openInputStream(), robot, ta);
                } finally {
                    // Closing in finally releases the link even when serve throws, before the
                    // catch logs the error and the loop goes back to accepting.
                    phone.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(BluetoothJavaServer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
