// Stand-in for the host platform: a label; its text is recorded.
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        record("text", text);
    }

    public String getText() {
        return (String) recorded("text");
    }
}
