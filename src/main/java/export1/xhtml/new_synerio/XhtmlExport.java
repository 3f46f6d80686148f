/*
 * Command-line entry point that runs one export from five positional arguments: a root directory,
 * a link to a node carrying a version attribute, a link to the instrument, a value for the
 * formatter, and a value for extra info. The instrument is built first, then formatted with the
 * mapper and that version.
 */
package export1.xhtml.new_synerio;

import export1.fo.new_synerio.xhtml.InstrumentFO;
import export1.mapper.new_synerio.xhtml.XhtmlMapper;
import export1.types.synerio.Instrument;
import export1.types.extra.ExtraInfo;
import export1.update.synerioXhtml.SynerioUpdateObject;
import export1.util.Utilities;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XhtmlExport
{
	public XhtmlExport(String[] args)
	{
		Utilities.setRootDir(args[0]);
		
		XhtmlMapper mapper = new XhtmlMapper();
		Instrument ins = new Instrument(Utilities.resolveLink(args[2]),false);
		
		Node node = Utilities.resolveLink(args[1]);
		NamedNodeMap attriMap = node.getAttributes();
		// Throws NullPointerException if the node has no version attribute, since getNamedItem
		// then returns null.
		String version = attriMap.getNamedItem("version").getNodeValue();
		
		SynerioUpdateObject updateObject = new SynerioUpdateObject(ins,new ExtraInfo(args[4]));
		
		InstrumentFO insFO = new InstrumentFO(ins,args[3],version);
		insFO.format(mapper,ins,null);
	}
	
	
	public static void main(String[] args)
	{
		new XhtmlExport(args);
	}
	
}
