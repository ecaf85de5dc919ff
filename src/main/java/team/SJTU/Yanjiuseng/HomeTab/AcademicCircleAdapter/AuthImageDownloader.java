/*
 * Makes every image request from Universal Image Loader send the session cookie that the HTTP
 * helpers use, read from the cookieStore preferences.
 */
package team.SJTU.Yanjiuseng.HomeTab.AcademicCircleAdapter;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * ImageLoader的图片下载器：每次请求图片时带上本地保存的session cookie
 */
public class AuthImageDownloader extends BaseImageDownloader {

    public AuthImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        // The cookie is read anew for each connection, so a later login takes effect without
        // rebuilding the loader; without one the header is "".
        connection.setRequestProperty("Cookie",
                context.getSharedPreferences("cookieStore", Context.MODE_PRIVATE).getString("cookie", ""));
        return connection;
    }
}
