/*
 * Downloads an APK from the URL in the start intent's downloadUrl extra, saves it as update.apk in
 * the app's external files directory, then opens the system installer on it through a FileProvider
 * content URI. Each start gets its own thread, and that thread stops the service with its own
 * startId once the download has succeeded or thrown an IOException.
 */
package cn.aiqy.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//下载新版本安装包，完成后打开系统安装界面
public class UpdateService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String downloadUrl = intent.getStringExtra("downloadUrl");
        // The download runs on a new thread because onStartCommand runs on the main thread, where
        // Android forbids network access.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = download(downloadUrl);
                    Uri uri = FileProvider.getUriForFile(UpdateService.this, getPackageName() + ".fileprovider", file);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                    // NEW_TASK is required because the activity is started from a Service rather
                    // than an Activity. The read grant lets the installer open the content URI.
                    install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(install);
                } catch (IOException e) {
                    Log.e("UpdateService", "下载失败: " + downloadUrl, e);
                }
                // stopSelf(startId) stops the service only if no later start has arrived since, so
                // a newer download keeps running.
                stopSelf(startId);
            }
        }).start();
        // If the process is killed, the download is not restarted.
        return START_NOT_STICKY;
    }

    //下载到应用的外部文件目录
    private File download(String downloadUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        // Any status other than 200, such as 404, throws before update.apk is opened, so an
        // earlier file stays as it was.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        // The name is fixed, so each download overwrites the previous update.apk.
        File file = new File(getExternalFilesDir(null), "update.apk");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the stream. Only the count actually read is written,
            // so a short last chunk adds no leftover bytes from the buffer.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        return file;
    }
}
