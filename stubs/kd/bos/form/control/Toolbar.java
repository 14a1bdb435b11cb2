// Stand-in for the host platform: a toolbar; its items are listed in the form metadata.
package kd.bos.form.control;

public class Toolbar extends Control {
}
