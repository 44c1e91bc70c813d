/*
 * Drives the JavaFX app from test threads. fx runs code on the JavaFX thread and waits for its
 * result, await polls a condition, and choose and log reach into the app's node tree by fixed
 * child positions. startFx launches one shared app in Wifi mode, so its server on port 8888 is up
 * for wifiMovesPointer, and windowsAndTray reuses the same instance. bluetoothFailureShowsReason
 * launches its own app.
 */
package cn.symeren.MouseMove;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.SystemTray;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MouseMoveTest {

    static MouseMove app;

    @BeforeAll
    static void startFx() throws Exception {
        Platform.startup(() -> {
        });
        Platform.setImplicitExit(false);
        app = launch();
        choose(app, 0);// wifi方式
    }

    // 与启动器一样启动MouseMove
    static MouseMove launch() throws Exception {
        return fx(() -> {
            MouseMove m = new MouseMove();
            // Stages may only be created on the JavaFX thread, which is why construction runs
            // inside fx.
            m.start(new Stage());
            return m;
        });
    }

    static <T> T fx(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        Platform.runLater(task);
        // Waits up to 20 seconds. An exception from c comes back wrapped in ExecutionException,
        // and a hang ends in TimeoutException.
        return task.get(20, TimeUnit.SECONDS);
    }

    static void await(Callable<Boolean> c) throws Exception {
        // Polls up to 100 times at 100 ms, about ten seconds, then checks once more so that a
        // condition which never holds fails the test.
        for (int i = 0; i < 100 && !c.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(c.call());
    }

    // 方式选择窗口: 0为wifi方式, 1为蓝牙方式, 然后点确定
    static void choose(MouseMove m, int way) throws Exception {
        // Child 1 of vbox1 is taken as the HBox of radio buttons and child 2 as the confirm
        // button, so a layout change there breaks every caller.
        fx(() -> {
            ((RadioButton) ((HBox) m.vbox1.getChildren().get(1)).getChildren().get(way)).fire();
            ((Button) m.vbox1.getChildren().get(2)).fire();
            return null;
        });
    }

    static String log(MouseMove m) throws Exception {
        // Finds the first node with the text-area style class in the main scene.
        return fx(() -> ((TextArea) m.primaryStage.getScene().lookup(".text-area")).getText());
    }

    @Test
    void wifiMovesPointer() throws Exception {
        assertEquals("无线鼠标电脑端(Wifi方式)", fx(() -> app.primaryStage.getTitle()));
        assertTrue(fx(() -> app.vbox_primary.getChildren().stream()
                .anyMatch(n -> n instanceof Text t && t.getText().matches("本机IP为:\\d+\\.\\d+\\.\\d+\\.\\d+"))));
        new Robot().mouseMove(300, 300);
        Point p0 = MouseInfo.getPointerInfo().getLocation();
        try (Socket s = new Socket("127.0.0.1", WifiJavaServer.PORT)) {
            // The middle line has a non-numeric DY and is logged as ignored, so the net move is
            // (15, -10) plus (-5, 5), which is (10, -5).
            s.getOutputStream().write("move 15 -10\nmove 3 x\nmove -5 5\n".getBytes(StandardCharsets.UTF_8));
            await(() -> log(app).contains("执行命令:move -5 5"));
        }
        assertEquals(new Point(p0.x + 10, p0.y - 5), MouseInfo.getPointerInfo().getLocation());
        assertTrue(log(app).contains("无法识别的命令,已忽略:move 3 x"));
    }

    @Test
    void commandRules() throws Exception {
        List<String> done = new ArrayList<>();
        // This Robot records calls instead of acting, so the test checks which commands reach it
        // without moving the real pointer.
        Robot robot = new Robot() {
            @Override
            public void mouseMove(int x, int y) {
                done.add("move");
            }

            @Override
            public void mousePress(int buttons) {
                done.add("press " + buttons);
            }

            @Override
            public void mouseRelease(int buttons) {
                done.add("release " + buttons);
            }
        };
        TextArea ta = fx(TextArea::new);
        // Each bad line fails a different check: an unknown word, a wrong word count, a
        // non-integer, extra words after left, an empty line, and case, because matching is exact.
        String[] bad = {"jump 1 2", "move", "move 1", "move 1 2 3", "move 1.5 2", "left 1", "", "Left"};
        for (String line : bad) {
            WifiJavaServer.execute(line, robot, ta);
        }
        assertTrue(done.isEmpty());
        WifiJavaServer.execute("left", robot, ta);
        WifiJavaServer.execute(" right ", robot, ta);
        // 1024 and 4096 are the values of BUTTON1_DOWN_MASK and BUTTON3_DOWN_MASK, each pressed
        // and then released by click.
        assertEquals(List.of("press 1024", "release 1024", "press 4096", "release 4096"), done);
        String text = fx(ta::getText);
        for (String line : bad) {
            assertTrue(text.contains("无法识别的命令,已忽略:" + line + "\n"), line);
        }
    }

    @Test
    void windowsAndTray() throws Exception {
        fx(() -> {
            MenuBar bar = (MenuBar) app.vbox_primary.getChildren().get(0);
            bar.getMenus().get(0).getItems().forEach(item -> item.fire());// 帮助, 关于
            // The test expects a click on the second menu's graphic, not on the menu itself, to
            // open the donate window.
            Event.fireEvent(bar.getMenus().get(1).getGraphic(), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, true, null));
            // The close request is expected to hide the main window and add a tray icon rather
            // than exit.
            app.primaryStage.fireEvent(new WindowEvent(app.primaryStage, WindowEvent.WINDOW_CLOSE_REQUEST));
            return null;
        });
        assertTrue(fx(() -> app.stageHelp.isShowing() && app.stageAbout.isShowing() && app.stageDonate.isShowing()));
        assertFalse(fx(() -> app.primaryStage.isShowing()));
        assertArrayEquals(new Object[]{app.trayIcon}, SystemTray.getSystemTray().getTrayIcons());
        java.awt.MenuItem show = app.trayIcon.getPopupMenu().getItem(0);
        assertEquals("显示窗口", show.getLabel());
        // The first item of the tray menu should show the window again and remove the tray icon.
        show.dispatchEvent(new java.awt.event.ActionEvent(show, java.awt.event.ActionEvent.ACTION_PERFORMED, ""));
        await(() -> fx(() -> app.primaryStage.isShowing()));
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
    }

    @Test
    void bluetoothFailureShowsReason() throws Exception {
        MouseMove m = launch();
        choose(m, 1);
        // The notice text and the confirm button are read as children 0 and 1 of the first VBox in
        // the message stage's root.
        VBox noti = fx(() -> (VBox) ((StackPane) m.stageMessage.getScene().getRoot()).getChildren().get(0));
        assertTrue(fx(() -> m.stageMessage.isShowing() && !m.stageChoose.isShowing()));
        assertTrue(fx(() -> ((Text) noti.getChildren().get(0)).getText()).startsWith("蓝牙方式启动失败,原因:\n"));
        fx(() -> {
            ((Button) noti.getChildren().get(1)).fire();// 我知道了
            return null;
        });
        assertTrue(fx(() -> m.stageChoose.isShowing() && !m.stageMessage.isShowing()));
    }
}
