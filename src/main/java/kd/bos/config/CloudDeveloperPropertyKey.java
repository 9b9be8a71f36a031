/*
 * Holds the property key string for the knowledge URL setting.
 */
package kd.bos.config;

public interface CloudDeveloperPropertyKey {
    String KNOWLEDGE_URL = "knowledge_url";
}
