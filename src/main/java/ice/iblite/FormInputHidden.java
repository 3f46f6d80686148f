/*
 * Hidden form field that always reports one name/value pair, the value fixed at construction and
 * the index ignored; reset does nothing.
 */
package ice.iblite;

class FormInputHidden implements FormEntry {
    protected FormInfo form;

    private String name_;
    private String defaultValue_;

    FormInputHidden(FormInfo form, String name, String defaultValue) {
        this.form = form;
        name_ = name;
        defaultValue_ = defaultValue;
    }

    public int getNumValues() {
        return  1;
    }

    public String getName(int i) {
        return name_;
    }

    public String getValue(int i) {
        return defaultValue_;
    }

    public void reset() {
    }
}
