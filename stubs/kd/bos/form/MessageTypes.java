// Stand-in for the host platform: the kinds of message.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Save, Delete, Warning
}
