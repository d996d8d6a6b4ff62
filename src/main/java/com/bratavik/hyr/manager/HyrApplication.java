/*
 * Prepares process-wide state when the app starts. It copies a bundled database out of raw
 * resources on first run, publishes itself through a static reference, installs a crash handler
 * and configures the shared image loader. It then starts any dictionary and city sync not yet
 * marked done, and registers the chat-notice receiver. Other code reaches the instance through
 * getApplication(), which returns null until onCreate has assigned it. The logged-in user is held
 * in memory after setUser; until then, getLoginUser reads it back from a JSON preference.
 */
package com.bratavik.hyr.manager;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;

import com.bratavik.hyr.manager.common.crash.HyrCrashHandler;
import com.bratavik.hyr.manager.common.utils.CitySyncHelper;
import com.bratavik.hyr.manager.common.utils.DictSyncHelper;
import com.bratavik.hyr.manager.common.utils.PrefUtils;
import com.bratavik.hyr.manager.main.entity.User;
import com.bratavik.hyr.manager.main.util.common.SaveTxtUtils;
import com.bratavik.hyr.manager.service.push.PushReceiver;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * @description:项目的一些初始化
 */
public class HyrApplication extends Application {

    public static int truckShow = 0;
    public static boolean isCop = true;
    public static HyrApplication hyrApplication;
    /**
     * In-memory user; while null, getLoginUser falls back to the saved preference on every call.
     */
    private User user;
    private final String DATABASES_DIR = "/data/data/" + "com.bratavik.hyr.manager" + "/databases";
    /**
     * Name passed to getDatabasePath; the copied database is stored under this exact name, without
     * an extension.
     */
    private final String DATABASE_NAME = "hyr2.0_sys";

    @Override
    public void onCreate() {
        /*将Hyr2.0_sys.db复制到移动终端存储中*/
        copyDatabaseToMobileMemory();
        // Assigned before the crash handler, image loader and syncs start, so getApplication()
        // already returns this instance during those calls.
        hyrApplication = this;
        SaveTxtUtils.save = true;
        super.onCreate();
        HyrCrashHandler.getInstance().init(this);
        initImageLoader(this);
        syncData();
        // 注册广播接收器，监听是否在会话页面
        registerReceiver(PushReceiver.chatReceiver, new IntentFilter(PushReceiver.ACTION_NOTICE_SHOW));
    }

    /**
     * 查看本地是否有数据库文件,如果没有则从raw资源中拷贝到手机内存中
     */
    private void copyDatabaseToMobileMemory() {
        // The parent of the path returned for DATABASE_NAME is the app's databases directory; it
        // is created when absent, and any exception there is only logged.
        File file = getDatabasePath(DATABASE_NAME).getParentFile();
        if (!file.exists()) {
            try {
                file.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        File dbFile = new File(file, DATABASE_NAME);
        // The copy runs only when no file exists yet, so a database already on the device is never
        // replaced by the bundled one.
        if (!dbFile.exists()) {
            try {
                if (dbFile.exists()) {
                    dbFile.delete();
                }
                // The empty file is created before reading starts. If reading or writing then
                // fails, the file is deleted again, so a later start retries the copy.
                dbFile.createNewFile();
                // The whole raw resource is read into one buffer sized from available() and
                // written to the new file in a single call.
                InputStream inputStream = getBaseContext().getResources().openRawResource(R.raw.hyr2);
                int size = inputStream.available();  //得到数据流的大小
                byte[] buffer = new byte[size];    //新建存取数组
                inputStream.read(buffer);    //从数据流中读取数据到buffer数组里
                inputStream.close();    //关闭输入流
                FileOutputStream fileOutputStream = new FileOutputStream(dbFile);
                fileOutputStream.write(buffer);
                fileOutputStream.close();
            } catch (Exception e) {
                dbFile.delete();
                e.printStackTrace();
            }
        }

    }


    /**
     * Returns the instance stored in onCreate; null if called before the application object has
     * been created.
     */
    public static HyrApplication getApplication() {
        return hyrApplication;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Returns the in-memory user when set; otherwise parses the JSON saved under key_user_json in
     * the hyr_manager preferences. An empty default makes Gson return null, and malformed JSON is
     * caught and also gives null.
     */
    public User getLoginUser() {
        if (user == null) {
            // 未设置用户时从本地保存的JSON解析，不缓存结果
            String json = PrefUtils.getStringPreference(this, "hyr_manager",
                    "key_user_json", "");
            User savedUser;
            try {
                Gson gs = new Gson();
                savedUser = gs.fromJson(json, User.class);
            } catch (Exception e) {
                e.printStackTrace();
                savedUser = null;
            }
            return savedUser;
        } else {
            return user;
        }


    }

    /**
     * @description:APP启动时调用的接口，判断数据是否需要同步
     */
    public void syncData() {
        // A missing key yields -1, and any negative value triggers a dictionary sync; zero or
        // higher skips it. The city check below follows the same rule on its own key.
        int dictSynchronized = PrefUtils.getIntPreference(this, "hyr_manager",
                "key_sys_dict_sync", -1);
        if (dictSynchronized < 0) {
            DictSyncHelper.syncDictList(this);
        }
        int citySynchronized = PrefUtils.getIntPreference(this, "hyr_manager",
                "key_sys_city_sync", -1);
        if (citySynchronized < 0) {
            CitySyncHelper.syncCityDict(this);
        }
    }

    /**
     * @description:初始化ImageLoader, 设置ImageLoader的option参数，
     * 用于项目中统一加载图片
     */
    public void initImageLoader(Context context) {
        // Loader threads run at NORM_PRIORITY - 2, i.e. priority 3. Only one size per image is
        // kept in memory, disk cache files are named by MD5 hash, and the most recently queued
        // task loads first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

}
