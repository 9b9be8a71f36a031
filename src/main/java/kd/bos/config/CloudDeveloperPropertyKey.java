/*
 * Holds the property key strings for the knowledge, Milvus and embedding URL settings.
 */
package kd.bos.config;

public interface CloudDeveloperPropertyKey {
    String KNOWLEDGE_URL = "knowledge_url";
    String MILVUS_URL = "milvus_url";
    String EMBEDDING_URL = "embedding_url";
}
