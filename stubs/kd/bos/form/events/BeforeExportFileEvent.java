// Stand-in for the host platform: a list is about to export; the file name may be set.
package kd.bos.form.events;

public class BeforeExportFileEvent extends java.util.EventObject {

    private static final long serialVersionUID = 1L;

    private String fileName;

    public BeforeExportFileEvent(Object source) {
        super(source);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
        kd.bos.stub.Out.event("export", "file name " + fileName);
    }
}
