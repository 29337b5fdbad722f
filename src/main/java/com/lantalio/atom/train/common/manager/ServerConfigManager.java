/*
 * Loads key/value settings once from a properties file on the class path, read as UTF-8. They sit
 * in an in-memory Properties object that getServerConfig reads and set can override or remove for
 * the rest of the process. A missing file leaves the settings empty, so every lookup returns null
 * and isOpen returns false.
 */
package com.lantalio.atom.train.common.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * 服务端配置：随应用发布的配置文件atom_train_config.properties（服务地址与各开关），
 * 运行时可由set覆盖（测试与启动命令把服务地址指向本机）
 */
public class ServerConfigManager {
    public static final String KEY_SERVER_URL = "server.url";
    private static final String CONFIG_FILE = "atom_train_config.properties";
    private static ServerConfigManager sInstance;

    private final Properties mConfig = new Properties();

    private ServerConfigManager() {
        InputStream in = ServerConfigManager.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
        if (in != null) {
            try {
                mConfig.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static synchronized ServerConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new ServerConfigManager();
        }
        return sInstance;
    }

    public String getServerConfig(String key) {
        return mConfig.getProperty(key);
    }

    /** 开关值为"true"或"1"时打开 */
    public boolean isOpen(String key) {
        String value = getServerConfig(key);
        // "TRUE" and "True" also count, but "1" must match exactly; null and every other value
        // count as closed.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public void set(String key, String value) {
        if (value == null) {
            mConfig.remove(key);
        } else {
            mConfig.setProperty(key, value);
        }
    }
}
