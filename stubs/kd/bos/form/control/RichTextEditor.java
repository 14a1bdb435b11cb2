// Stand-in for the host platform: a rich-text editor holding a text.
package kd.bos.form.control;

public class RichTextEditor extends Control {

    public void setText(String text) {
        record("text", text);
    }

    public String getText() {
        return (String) recorded("text");
    }
}
