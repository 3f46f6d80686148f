/*
 * Represents a line break whose box spans the full layout width. Break type 2 takes its height
 * from the font at layout; other types have zero height.
 */
package ice.iblite;

class BoxLineBreak extends Box {
    private int breakType;
    protected int font_idx;

    BoxLineBreak(DocContainer docContainer, int breakType, int font_idx) {
        super(docContainer);
        this.breakType = breakType;
        this.font_idx = font_idx;
        if (breakType == 2) {
            // -1 defers measurement to layout, which sets the height to the font height plus 2.
            this.height = -1;
        } else {
            this.height = 0;
        }
    }

    int getBreakType() {
        return this.breakType;
    }

    @Override
    void layout(int r, boolean plain) {
        if (this.height < 0) {
            this.doc.getFont(this.font_idx);
            this.height = this.doc.getFontMetrics(this.font_idx).getHeight() + 2;
        }
        super.resize(r, this.height);
    }
}
