// Stand-in for the host platform: where a form opens.
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, NewWindow, InContainer, NonModal, Floating, InCurrentForm, NewTabPage
}
