/*
 * A file that an answer referred to, kept as the last reference files of a chat session.
 */
package kd.bos.gptas.qa1.model;

public class RefFile {
    private String name;
    private String url;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
