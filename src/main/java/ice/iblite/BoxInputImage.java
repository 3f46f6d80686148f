/*
 * Makes an image act as a form submit control: a click records its coordinates and submits the
 * form. Only during that submit does the entry report three pairs, the name with its value plus
 * name.x and name.y. For example, name go clicked at (5, 7) gives go.x=5 and go.y=7; at other
 * times it reports one pair.
 */
package ice.iblite;

class BoxInputImage extends BoxImage implements FormEntry {
    protected FormInfo form;
    private String name;
    private String defaultValue;
    transient int clickX;
    transient int clickY;

    BoxInputImage(DocContainer docContainer, FormInfo form, String name, String defaultValue, String src, int width, int height) {
        super(docContainer, src, width, height);
        // -1 marks that no click is in progress.
        this.clickX = -1;
        this.form = form;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    @Override
    public int getNumValues() {
        if (this.clickX != -1) {
            return 3;
        }
        return 1;
    }

    @Override
    public String getName(int valnum) {
        if (valnum == 1) {
            if (this.name != null) {
                return String.valueOf(this.name) + ".x";
            }
            return "x";
        } else if (valnum == 2) {
            if (this.name != null) {
                return String.valueOf(this.name) + ".y";
            }
            return "y";
        } else {
            return this.name;
        }
    }

    @Override
    public String getValue(int valnum) {
        if (valnum == 1) {
            return String.valueOf(this.clickX);
        }
        if (valnum == 2) {
            return String.valueOf(this.clickY);
        }
        return this.defaultValue;
    }

    @Override
    public void reset() {
    }

    @Override
    Box mouseClicked(int x, int y) {
        this.clickX = x;
        this.clickY = y;
        this.form.submit();
        // Clearing the coordinates after submit keeps them out of any later submission. Returning
        // null means no link is followed.
        this.clickX = -1;
        return null;
    }

    @Override
    Box mouseMoved(int x, int y) {
        return null;
    }
}
