// Stand-in for the host platform: the edit of a field that shows a basedata property.
package kd.bos.form.field;

public class BasedataPropEdit extends FieldEdit {
}
