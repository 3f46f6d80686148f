package ice.iblite;

//Simple Data structure used to hold a range of table cell info used in the conversion of a row to abstract boxes.
//Cells can span multiple rows and/or columns.
final class BlockControl
{
	String link;
	String linkTargetFrame;
	int colSpan = 1;
	int rowSpan = 1;
	int column;
	int row;
	int align;
	boolean wrap = false;
	
}
