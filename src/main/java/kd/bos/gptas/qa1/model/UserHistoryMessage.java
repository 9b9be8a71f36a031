/*
 * One turn of a chat session: the question input, the user and the assistant's answer.
 */
package kd.bos.gptas.qa1.model;

public class UserHistoryMessage {
    private String input;
    private String user;
    private String assistant;

    public String getInput() {
        return input;
    }

    public void setInput(String input) {
        this.input = input;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAssistant() {
        return assistant;
    }

    public void setAssistant(String assistant) {
        this.assistant = assistant;
    }
}
