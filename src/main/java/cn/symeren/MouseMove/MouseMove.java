/*
 * Runs the desktop side of a phone-controlled wireless mouse as a JavaFX application. start builds
 * every window up front, then shows a chooser for Bluetooth or Wi-Fi mode. A background countdown
 * starts the server after about ten seconds unless the user acts first. Both the confirm button
 * and the countdown go through startServer, which launches a BluetoothJavaServer or WifiJavaServer
 * on its own thread with the shared log TextArea, closes the chooser and shows the main window.
 * The fields way and selected carry the choice between the UI handlers and the countdown thread,
 * and closing or minimising the main window hides it into the system tray.
 */
package cn.symeren.MouseMove;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

public class MouseMove extends Application {

    private TextArea ta;// 显示执行结果
    /**
     * Current mode text. The radio-button listener overwrites it with the selected button's user
     * data, and startServer compares it with the Bluetooth text to pick a server. It defaults to
     * Bluetooth, so the automatic start has a mode even if nothing is touched.
     */
    private String way = "蓝牙方式";
    private Button btnSure = new Button("确定");
    /**
     * Host line of the main window. startServer removes it for Bluetooth and adds it for Wi-Fi,
     * and it is passed to WifiJavaServer.
     */
    private Text txtHostMsg = new Text("");
    /**
     * Body of the notification window; startServer replaces this default text with the failure
     * reason before showing the window.
     */
    private Text txtNotfMsg = new Text("您的电脑没有蓝牙，请使用wifi方式连接！");
    /**
     * Bottom line of the chooser. The countdown thread rewrites it each second, and any choice
     * replaces it with the current mode.
     */
    private Text txtAutoMsg = new Text("10秒后将自动开启连接，当前选择:蓝牙方式！");
    private Button btnNotfMsgSure = new Button("我知道了");
    /**
     * Each secondary stage is built once in start and afterwards only shown or closed, so handlers
     * can refer to them at any time after start.
     */
    Stage primaryStage, stageChoose, stageMessage, stageHelp, stageAbout, stageDonate;
    VBox vbox_primary;
    VBox vbox1;
    /**
     * Set by a radio change, the confirm button or closing the chooser. The countdown thread polls
     * it once a second and leaves its loop as soon as it is true.
     */
    boolean selected = false;
    /**
     * Created by initTray, added to the system tray when the main window is hidden, and removed
     * again by the tray's show item.
     */
    TrayIcon trayIcon;

    @Override
    public void start(Stage primaryStage) {
        // Every stage is built before the chooser appears, so any handler that shows another stage
        // finds it already created.
        this.primaryStage = primaryStage;
        initPrimaryStage();
        initStageChoose();
        initStageMessage();
        initStageAbout();
        initStageHelp();
        initStageDonate();
        stageChoose.show();//初始化后显示选择蓝牙还是WIFI方式
        // Confirming sets selected so that the countdown loop breaks at its next check and stops
        // rewriting the message.
        btnSure.setOnAction((ActionEvent e) -> {
            selected = true;
            txtAutoMsg.setText("当前选择:" + way);
            startServer();
        });
        btnSure.requestFocus();
        // Showing the chooser again lets the user pick the other mode and confirm, which calls
        // startServer a second time.
        btnNotfMsgSure.setOnAction((ActionEvent e) -> {//蓝牙获取失败点击我知道了后关闭提示界面并显示方式选择界面
            stageMessage.close();
            stageChoose.show();
        });

        // The countdown sleeps, so it runs off the FX thread and posts every UI change back
        // through Platform.runLater.
        new Thread(new autoStart()).start();

    }

    private void initPrimaryStage() {

        //构建主界面
        MenuBar menuBar = new MenuBar();
        Menu menuViewHelp = new Menu("帮助");//帮助和关于在入口处
        Menu menuViewDonate = new Menu();
        Label lbDonate = new Label("打赏");
        // The donate menu has no items; a Label is set as its graphic so that a click on the menu
        // title itself opens the donate stage.
        menuViewDonate.setGraphic(lbDonate);
        lbDonate.setOnMouseClicked(e -> {
            stageDonate.show();//显示打赏界面

        });
        menuBar.getMenus().addAll(menuViewHelp, menuViewDonate);

        MenuItem itemViewHelp = new MenuItem("帮助");//菜单点击后的效果
        MenuItem itemViewAbout = new MenuItem("关于");
        menuViewHelp.getItems().addAll(itemViewHelp, itemViewAbout);

        itemViewHelp.setOnAction(e -> {
            stageHelp.show();
        });
        itemViewAbout.setOnAction(e -> {
            stageAbout.show();
        });

        // This TextArea is the shared output handed to whichever server startServer launches.
        ta = new TextArea();
        StackPane root = new StackPane();
        root.getChildren().add(ta);
        ta.setPrefRowCount(100);

        ImageView imageview_ewm = new ImageView(new Image(this.getClass().getResource("ewm.jpg").toString()));
        imageview_ewm.setFitWidth(150);
        imageview_ewm.setFitHeight(150);
        HBox root_hbox = new HBox(10);
        VBox vbox_ewm = new VBox(5);
        Label lbl_formal = new Label("安卓端正式版获取:\n华为应用市场搜索'无线鼠标'");
        vbox_ewm.getChildren().addAll(new Label("安卓端体验版应用获取:\n使用浏览器扫描下方二维码下载"),
                imageview_ewm, lbl_formal);
        vbox_ewm.setAlignment(Pos.CENTER);
        root_hbox.getChildren().addAll(vbox_ewm, root);
        vbox_primary = new VBox(10);
        vbox_primary.setAlignment(Pos.CENTER);
        // txtHostMsg starts as the second child. The Bluetooth path removes it, and the Wi-Fi path
        // re-adds it after the content row when it is absent.
        vbox_primary.getChildren().addAll(menuBar, txtHostMsg, root_hbox);

        Scene scene = new Scene(vbox_primary, 700, 400);
        primaryStage.setScene(scene);
        // add Logo_TrayIcon.png icon to the stage
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream("Logo_TrayIcon.png")));

        primaryStage.setOnCloseRequest(event -> {
            SystemTray tray = SystemTray.getSystemTray();
            // Implicit exit is turned off before the window is hidden; otherwise the JavaFX
            // runtime would shut down once its last window disappeared.
            Platform.setImplicitExit(false);
            primaryStage.hide();//点关闭时隐藏该窗体，而不是退出程序
            try {
                tray.add(trayIcon);
            } catch (AWTException ex) {
                Logger.getLogger(MouseMove.class.getName()).log(Level.SEVERE, null, ex);
            }

        });
        //也可以使用主窗口的实例值判断窗口是不是被最小化
        primaryStage.iconifiedProperty().addListener(e -> {
            // The listener fires on any change of the iconified flag but acts only when the flag
            // became true, moving the minimised window into the tray the same way a close does.
            SystemTray tray = SystemTray.getSystemTray();
            Platform.setImplicitExit(false);
            if (primaryStage.isIconified()) {
                primaryStage.hide();
                try {
                    tray.add(trayIcon);
                } catch (AWTException ex) {
                    Logger.getLogger(MouseMove.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        });
        // initTray must have run before the window can be closed or minimised, since those
        // handlers add trayIcon to the tray.
        initTray();// 初始化托盘图标
    }

    private void initStageChoose() {
        stageChoose = new Stage();// 新建选择舞台
        stageChoose.getIcons().add(new Image(getClass().getResourceAsStream("Logo_TrayIcon.png")));
        BorderPane rootPane = new BorderPane();
        ToggleGroup group = new ToggleGroup();
        RadioButton rb1 = new RadioButton("wifi方式");
        RadioButton rb2 = new RadioButton("蓝牙方式");
        rb1.setToggleGroup(group);
        rb2.setToggleGroup(group);
        // Bluetooth starts selected to match the default value of way and the countdown message.
        rb2.setSelected(true);
        // The user data strings equal the labels, so way holds one of these two exact texts and
        // startServer's equals check against the Bluetooth text can match.
        rb1.setUserData("wifi方式");
        rb2.setUserData("蓝牙方式");
        //添加监听获取用户选择的是蓝牙模式还是WIFI方式
        group.selectedToggleProperty().addListener((e) -> {
            if (group.getSelectedToggle() != null) {
                // Any change of radio button counts as a choice, so it also stops the countdown.
                selected = true;
                way = group.getSelectedToggle().getUserData().toString();
                txtAutoMsg.setText("当前选择:" + way);
            }
        });
        HBox hbox = new HBox(10);
        hbox.getChildren().add(rb1);
        hbox.getChildren().add(rb2);

        vbox1 = new VBox(10);
        vbox1.getChildren().addAll(new Text("请选择和手机端的连接方式"), hbox, btnSure);
        btnSure.setAlignment(Pos.BOTTOM_RIGHT);
        hbox.setAlignment(Pos.CENTER);
        vbox1.setAlignment(Pos.CENTER);

        rootPane.setCenter(vbox1);
        rootPane.setBottom(txtAutoMsg);
        BorderPane.setAlignment(txtAutoMsg, Pos.CENTER);
        Scene scene1 = new Scene(rootPane, 600, 400);
        // 设置选择窗口的标题
        stageChoose.setScene(scene1);
        stageChoose.setTitle("无线鼠标电脑端");

        //关闭选择窗体时停止自动启动
        stageChoose.setOnCloseRequest(event -> {
            // Setting selected ends the countdown loop without starting a server.
            selected = true;
        });
    }

    /**
     * Built once. startServer fills in its text before each show, and its button leads back to the
     * chooser.
     */
    private void initStageMessage() {
        stageMessage = new Stage();
        stageMessage.setTitle("通知");
        stageMessage.getIcons().add(new Image(getClass().getResourceAsStream("Logo_TrayIcon.png")));
        VBox vbox_noti = new VBox(5);
        vbox_noti.getChildren().addAll(txtNotfMsg, btnNotfMsgSure);
        vbox_noti.setAlignment(Pos.CENTER);
        Scene scene2 = new Scene(new StackPane(vbox_noti), 320, 200);
        stageMessage.setScene(scene2);
    }

    private void initStageAbout() {
        stageAbout = new Stage();
        stageAbout.getIcons().add(new Image(getClass().getResourceAsStream("Logo_TrayIcon.png")));
        BorderPane rootPane = new BorderPane();
        GridPane gridpane = new GridPane();
        gridpane.setAlignment(Pos.CENTER);
        // The displayed link and the address that is opened are separate literals, so changing one
        // leaves the other as it was.
        Text textUrl = new Text(" https://releases.example/mousemove/1.0.0");
        TextField tfMail = new TextField("author@mail.example");
        textUrl.setFill(Color.BLUE);
        textUrl.setUnderline(true);
        tfMail.setEditable(false);
        // The style strips the field's border, so the read-only address looks like plain text but
        // can still be selected and copied.
        tfMail.setStyle("-fx-background-insets:0;-fx-background-color:transparent, white, transparent, white;");
        Button btnDonate = new Button("鼓励一下");
        btnDonate.setFont(new Font(20));
        gridpane.add(new Text("软件名称："), 0, 0);
        gridpane.add(new Text("无线鼠标电脑端"), 1, 0);
        gridpane.add(new Text("软件版本："), 0, 1);
        gridpane.add(new Text("V1.0.0"), 1, 1);
        gridpane.add(new Text("作   者："), 0, 2);
        gridpane.add(new Text("示例作者"), 1, 2);
        gridpane.add(new Text("联系作者:"), 0, 3);
        gridpane.add(tfMail, 1, 3);
        gridpane.add(new Text("下载地址："), 0, 4);
        gridpane.add(textUrl, 1, 4);
        btnDonate.requestFocus();
        textUrl.setOnMouseClicked(e -> {//点击下载跳入浏览器
            // Browsing runs on a new thread so the FX thread does not wait on the desktop call;
            // both failure kinds are only logged.
            new Thread(() -> {
                try {
                    Desktop.getDesktop().browse(new URI("https://releases.example/mousemove/1.0.0"));
                } catch (URISyntaxException ex) {
                    Logger.getLogger(MouseMove.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(MouseMove.class.getName()).log(Level.SEVERE, null, ex);
                }
            }).start();
        });

        BorderPane.setAlignment(btnDonate, Pos.CENTER);
        BorderPane.setAlignment(gridpane, Pos.CENTER);

        rootPane.setCenter(gridpane);
        rootPane.setBottom(btnDonate);
        btnDonate.setOnAction(e -> {
            stageDonate.show();
        });

        Scene sceneAbout = new Scene(rootPane, 400, 200);
        stageAbout.setScene(sceneAbout);
    }

    private void initStageHelp() {
        stageHelp = new Stage();
        stageHelp.setTitle("帮助");
        stageHelp.getIcons().add(new Image(getClass().getResourceAsStream("Logo_TrayIcon.png")));
        BorderPane rootPane = new BorderPane();
        TextArea taHelp = new TextArea();//添加帮助
        // Built once from fixed strings: three numbered questions, each followed by a blank line,
        // shown read-only with wrapping.
        String help = "";
        help += "1.软件正常使用流程是什么？\n" + "    (1)打开电脑端软件选择wifi或者蓝牙方法，点击确定，打开服务器。\n" + "    (2)打开手机端，点击选择蓝牙或者wifi（与电脑端保持一致）。\n" + "    (3)点击蓝牙设备或者点击、输入IP，连接至电脑端，开始控制鼠标。\n"
                + "    " + "注意事项：" + "（1）电脑端如果选择蓝牙请确保电脑拥有蓝牙，选择wifi请确保电脑和手机已连接至同一局域网；（2）手机端如果选择蓝牙方式，选择已配对的电脑设备进行连接，或者先选择未配对设备进行配对，配对后点击进行连接；（3）手机端如果选择wifi方式，输入或者点击自动搜索到的ip连接到电脑端（请注意ip应与电脑端显示ip一致）\n\n" + "";
        help += "2.软件选择wifi方式，手机端无法连接电脑端的原因有那些？\n" + "    (1)有可能手机端和电脑端没有处于同一局域网；\n" + "    (2)有可能电脑端软件被防火墙禁用了网络。\n\n" + "";
        help += "3.软件手机端连接至电脑端后可以操作，但是无法点击任务栏和点击开始菜单后无法操作鼠标？\n" + "    原因可能为电脑为win10系统，软件需要以管理员权限允许，请关闭本软件，右键选择管理员运行方式运行\n\n" + "";
        taHelp.setFont(new Font(16));
        taHelp.setText(help);
        taHelp.setEditable(false);
        taHelp.setWrapText(true);
        Button btClose = new Button("关闭");

        BorderPane.setAlignment(btClose, Pos.CENTER);

        BorderPane.setAlignment(taHelp, Pos.CENTER);
        rootPane.setCenter(taHelp);
        rootPane.setBottom(btClose);
        btClose.setOnAction(e -> {
            stageHelp.close();
        });
        Scene sceneHelp = new Scene(rootPane, 400, 600);
        stageHelp.setScene(sceneHelp);
    }

    private void initTray() {
        // The system tray is an AWT facility, so its image is loaded through Toolkit rather than
        // as the JavaFX Image used for the stages.
        java.awt.Image image = Toolkit.getDefaultToolkit().getImage(getClass().getResource("Logo_TrayIcon.png"));
        //这里使用的是在pc应用程序中的托盘图标菜单的执行方式
        java.awt.PopupMenu popup = new java.awt.PopupMenu();
        trayIcon = new TrayIcon(image, "无线鼠标电脑端", popup);
        //创建此trayIcon的图标大小是否应自动调整其大小以适合资源数据库子系统报告的推荐大小。
        trayIcon.setImageAutoSize(true);
        java.awt.MenuItem showItem = new java.awt.MenuItem("显示窗口");
        java.awt.MenuItem exitItem = new java.awt.MenuItem("退出");

        popup.add(showItem);
        popup.add(exitItem);
        // AWT menu listeners run on the AWT event thread, so all stage work is passed to the FX
        // thread with Platform.runLater.
        showItem.addActionListener(e -> {
            Platform.runLater(() -> {
                try {
                    // De-iconify first, or a minimised stage would stay minimised after show.
                    if (primaryStage.isIconified()) {
                        primaryStage.setIconified(false);
                    }
                    if (!primaryStage.isShowing()) {
                        primaryStage.show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Removing the icon after showing keeps it in the tray only while the window is
                // hidden, so the next close or minimise can add it again.
                SystemTray.getSystemTray().remove(trayIcon);//移除托盘
                primaryStage.toFront();
            });

        });
        exitItem.addActionListener(e -> {
            // System.exit stops the JVM even though implicit exit was turned off when the window
            // was hidden; the exit status is 1.
            System.exit(1);
        });
    }

    /**
     * 开始服务器方法,启动服务器后关闭选择窗体,显示主窗体
     */
    private void startServer() {
        // Anything other than the exact Bluetooth text takes the Wi-Fi branch.
        if (way.equals("蓝牙方式")) {
            primaryStage.setTitle("无线鼠标电脑端(蓝牙方式)");

            //如果选择过wifi方式ip地址会有,用户选择方式后先从主窗口ui中移除ip地址;
            if (vbox_primary.getChildren().contains(txtHostMsg)) {
                vbox_primary.getChildren().remove(txtHostMsg);
            }
            try {
                // Only failures while constructing the server or starting its thread reach this
                // catch; exceptions thrown later inside the server's run method stay on that
                // thread.
                new Thread(new BluetoothJavaServer(ta)).start();
                primaryStage.show();
            } catch (Exception ex) {
                //如果启动蓝牙服务器失败，提示原因
                txtNotfMsg.setText("蓝牙方式启动失败,原因:\n" + ex.getMessage() + "。\n请选用其他方式!");
                ex.printStackTrace();
                // On failure the main window is not shown. The message window's button reopens the
                // chooser, which is closed below in either case.
                stageMessage.show();
            }
            //关闭选择窗口
            stageChoose.close();

        } else {
            //ui设置，标题设置
            primaryStage.setTitle("无线鼠标电脑端(Wifi方式)");
            //ui设置，显示本机IP
            txtHostMsg.setText("本机IP为:");
            txtHostMsg.setFont(new Font(24));
            //ui中已经添加了ip地址文本时，不重复添加
            if (!vbox_primary.getChildren().contains(txtHostMsg)) {
                vbox_primary.getChildren().add(txtHostMsg);
            }
            try {
                // Unlike the Bluetooth server, this one also receives txtHostMsg, the line that
                // was just set to the local IP label.
                new Thread(new WifiJavaServer(ta, txtHostMsg)).start();
                primaryStage.show();
            } catch (Exception ex) {
                txtNotfMsg.setText("无线启动方式失败,原因:\n" + ex.getMessage() + "。\n请确保电脑已连接至无线网络或选用其他方式!");
                stageMessage.show();
                // Unlike the Bluetooth branch, a Wi-Fi failure also closes the main window.
                primaryStage.close();
            }
            stageChoose.close();//wifi启动后关闭选择窗口

        }
    }

    private void initStageDonate() {
        stageDonate = new Stage();
        stageDonate.getIcons().add(new Image(getClass().getResourceAsStream("Logo_TrayIcon.png")));
        stageDonate.setTitle("创作不易，打赏一块吧");
        BorderPane rootPane = new BorderPane();
        HBox hbox = new HBox(10);
        // This local vbox1 shadows the field of the same name, so the chooser's layout is not
        // touched.
        VBox vbox1 = new VBox(5);
        VBox vbox2 = new VBox(5);
        ImageView imageview1 = new ImageView(new Image(this.getClass().getResource("wx.png").toString()));
        imageview1.setFitHeight(150);
        imageview1.setFitWidth(150);
        ImageView imageview2 = new ImageView(new Image(this.getClass().getResource("zfb.jpg").toString()));
        imageview2.setFitHeight(150);
        imageview2.setFitWidth(150);
        vbox1.getChildren().addAll(new Text("微  信"), imageview1);
        vbox1.setAlignment(Pos.CENTER);
        vbox2.getChildren().addAll(new Text("支付宝"), imageview2);
        vbox2.setAlignment(Pos.CENTER);
        hbox.getChildren().addAll(vbox1, vbox2);
        Button btClose = new Button("关闭");
        rootPane.setBottom(btClose);
        rootPane.setCenter(hbox);
        BorderPane.setAlignment(hbox, Pos.CENTER);
        BorderPane.setAlignment(btClose, Pos.CENTER);
        btClose.setOnAction(e -> {
            stageDonate.close();
        });
        Scene sceneDonate = new Scene(rootPane, 310, 250);
        stageDonate.setScene(sceneDonate);
    }

    public static void main(String[] args) {
        // launch creates the Application instance and calls start on the FX thread.
        Application.launch(args);
    }

    /**
     * Countdown that starts the server automatically: it ticks once a second on its own thread and
     * stops early once selected becomes true.
     */
    private class autoStart implements Runnable {

        public autoStart() {
        }

        @Override
        public void run() {
            // For example, after each one-second sleep times reads 9, 8, and so on, so the message
            // shows 9 down to 1. On the tenth tick it reaches 0, about ten seconds in, and the
            // loop breaks.
            int times = 10;
            while (true) {
                --times;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(MouseMove.class.getName()).log(Level.SEVERE, null, ex);
                }
                if (times == 0 || selected) {
                    break;
                } else {
                    // Copied into a final local because the lambda runs later on the FX thread and
                    // must show the value from this tick.
                    final int restSecond = times;
                    Platform.runLater(() -> {
                        txtAutoMsg.setText(restSecond + "秒后将自动开启连接，当前选择:蓝牙方式！");
                    });
                }
            }
            // times is 0 only when the countdown ran out. A break caused by selected while times
            // is still positive starts no server.
            if (times == 0) {
                Platform.runLater(() -> {
                    // startServer runs through runLater because it shows and closes stages, which
                    // must happen on the FX thread. way then holds whatever the chooser last set,
                    // Bluetooth by default.
                    startServer();
                    txtAutoMsg.setText("当前选择:" + way);
                });
            }
        }

    }
}
