// Stand-in for the host platform: a QR code; the text it encodes is recorded.
package kd.bos.form.control;

public class QRCode extends Control {

    public void setUrl(String url) {
        record("url", url);
    }
}
