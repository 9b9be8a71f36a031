/*
 * Reads settings from bos-cloud-developer_config.properties through the inherited property reader,
 * using this class's own class loader, and serves every lookup from one shared static instance.
 */
package kd.bos.config;

import kd.bos.properties.AbstractPropertyReader;

public class CloudDeveloperProperty extends AbstractPropertyReader {
    private static final CloudDeveloperProperty INSTANCE = new CloudDeveloperProperty();

    protected String getConfigFileName() {
        return "bos-cloud-developer_config.properties";
    }

    protected ClassLoader getClassLoader() {
        return CloudDeveloperProperty.class.getClassLoader();
    }

    public static String get(String key) {
        return INSTANCE.getProperty(key);
    }
}
