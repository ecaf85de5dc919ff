package team.SJTU.Yanjiuseng;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import server.Server;

/**
 * Starts the back end stand-in on the webSite port for each test, and lets a test wait for the app's
 * request threads and sign in the way LoginActivity leaves the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Server server;
    private FileLock portLock;

    /** Test runs of other checkouts on this machine take turns on the port, one test at a time. */
    @Before
    public void startServer() throws Exception {
        portLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "webSite-18080.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        for (int tries = 0; server == null; tries++) {
            try {
                server = new Server().start(18080);
            } catch (BindException e) {
                if (tries == 300) {
                    portLock.channel().close();
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        portLock.channel().close();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the request threads finish and runs what they posted to the main thread. */
    protected void settle() throws InterruptedException {
        long begin = System.currentTimeMillis();
        long end = begin + 15000;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        } while ((!server.quiet(400) || System.currentTimeMillis() - begin < 400) && System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** Signs in as LoginActivity leaves it: the session file, the stored cookie and the user files. */
    protected void signIn(String phone, String pwd) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18080/appcontroller/verifyAccount?phone="
                + phone + "&pwd=" + pwd).openConnection();
        String cookie = connection.getHeaderField("Set-Cookie").split(";")[0] + ";";
        connection.getInputStream().close();
        Context context = context();
        context.getSharedPreferences("cookieStore", 0).edit().putString("cookie", cookie).commit();
        write("session", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " " + cookie);
        write("userPhoneNumber", phone);
        write("userRemarkName", server.user(phone).getString("name"));
        write("userLoginName", server.user(phone).getString("name"));
    }

    protected void write(String file, String text) throws Exception {
        try (FileOutputStream out = context().openFileOutput(file, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
