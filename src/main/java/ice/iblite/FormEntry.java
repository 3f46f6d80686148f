package ice.iblite;

/**
 * One form control as FormInfo sees it: a number of name/value pairs to submit (FormInfo skips a
 * pair whose name or value is null) and a way back to its initial state.
 */
interface FormEntry {
    int getNumValues();

    String getName(int valnum);

    String getValue(int valnum);

    void reset();
}
