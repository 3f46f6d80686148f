/*
 * Links each element of one database tree to its counterpart in a second tree through
 * setAttachedElement, walking both trees together from the two DatabaseElement roots.
 * compareAndAttach attaches the pair, then picks how to pair their children from the element
 * types. Product children go through matchRecords, which pairs by element equality, then by unique
 * structure name and, if too many remain, by a similarity grade from gradeName. It then recurses
 * into every child that got a partner. Unpaired elements are only reported on standard error;
 * nothing is returned, and the result lives in the attachment links.
 */
package export.operations;

import export.entity.DefaultElement;
import export.entity.common.DatabaseElement;
import export.entity.common.FieldElement;
import export.entity.common.ProductElement;
import export.entity.common.RecordElement;
import export.entity.common.SectionElement;

import java.util.Iterator;

/** Attaches one database to another to allow manipulations
 *  that rely on common data
 * 
 */
public class AttachDatabase {
	private static final boolean DEBUG = true;
	
	/**
	 * All the work happens during construction; afterwards the elements of ele carry their
	 * attachments.
	 */
	public AttachDatabase(final DatabaseElement ele, final DatabaseElement eleAttach) {
		compareAndAttach(ele,eleAttach);
	}
	/**
	 * Attaches eleAth to ele before any check, so even an empty or mismatched pair keeps its link.
	 * Recursion ends at elements without children, since either side being empty returns early.
	 */
	protected void compareAndAttach(final DefaultElement ele, final DefaultElement eleAth) 
	{
		ele.setAttachedElement(eleAth);

		if (ele.size() == 0 || eleAth.size() == 0) {
			if (!(ele instanceof FieldElement)) {
				System.err.println(" compareAndAttach zero length" + ele.getClass() + " :: " + ele.getName() + " :: " + ele.size() );
			}
			return;
		}
				
		if (ele instanceof ProductElement) System.out.println(" compareAndAttach " + ele.getName() + " :: " + eleAth.getName());

		// For two products the children are paired by matchRecords, which calls back into this
		// method for each pair it finds.
		if (ele instanceof ProductElement && eleAth instanceof ProductElement) {
			matchRecords(ele,eleAth);
		}else if (ele instanceof RecordElement && eleAth instanceof RecordElement) {
			// Record children are paired by position alone; children beyond the shorter side stay
			// unattached.
			for (int i=0;i<Math.min(ele.size(), eleAth.size());i++) {
				final DefaultElement hjEle = (DefaultElement)eleAth.get(i);

				((DefaultElement)ele.get(i)).setAttachedElement((DefaultElement)eleAth.get(i));
				compareAndAttach((DefaultElement)ele.get(i), (DefaultElement)eleAth.get(i));
			}
		} else if (ele instanceof SectionElement && eleAth instanceof FieldElement) {
			// A section against a field stops the whole attach run with an unchecked exception.
			throw new RuntimeException("Srction against field");	
		} else  if (ele instanceof FieldElement && eleAth instanceof FieldElement) {
			// Field children are paired by position only when both sides have the same count;
			// otherwise none of them is attached and the mismatch is logged.
			if (ele.size() == eleAth.size()) {
				for (int i=0;i<ele.size();i++) {
					((DefaultElement) ele.get(i)).setAttachedElement((DefaultElement) eleAth.get(i));
					compareAndAttach((DefaultElement) ele.get(i), (DefaultElement) eleAth.get(i));
				}
			} else {
				System.err.println ("Not Matched file " + ele.getName() + " :: " + eleAth.getName());	
			}	
		} else {
			// For any other pairing, each child of eleAth is looked up in ele with indexOf, so the
			// pairing rests on the elements' own equality; a found child is attached and descended
			// into.
			final Iterator it = eleAth.iterator();		
			while(it.hasNext()) {
				final DefaultElement iEle = (DefaultElement)it.next();
				int index = 0;
			
				if ((index = ele.indexOf(iEle)) != -1) {
					final DefaultElement nEle = (DefaultElement)ele.get(index);
					nEle.setAttachedElement(iEle);
					compareAndAttach(nEle, iEle);
				} else {
					// On a miss, every record child of ele still without an attachment is listed,
					// then the missing element itself, with its parent path when it is a field.
					for(int i =0;i<ele.size();i++) {
						if (!((DefaultElement)ele.get(i)).isAttactedElement() && 
						     ele.get(i) instanceof RecordElement)
						{
							System.err.println(" Not found yet " + ((DefaultElement)ele.get(i)).getName());
						}						    	
					}
					System.err.println(" Not found "+ iEle.getName() + " :: " + iEle.getClass() + " :: " 
				      		+ (iEle instanceof FieldElement ? getPath(iEle) :"Not Field"));
				}		
			}
		}
	}
  	/**
  	 * Joins names from the element up through its parents, each followed by "::". For a field f
  	 * whose parent is record r with no parent of its own, the result is "f::r::".
  	 */
  	private String getPath(DefaultElement ele) {
   		String path = new String();

		while (ele != null ){
			path = path +  ele.getName() + "::";
			ele = ele.getParent();	 	
		}	
		return path;
	}
	
	/**
	 * Pairs the children of two products in up to three passes, each taking only what the earlier
	 * ones left. The first pairs equal elements, the second pairs by a structure name unique among
	 * the leftovers, and the third takes the best gradeName score. The two arrays hold the
	 * children in iteration order, and a slot is set to null once its child is paired, so null
	 * means taken.
	 */
	private final void matchRecords(final DefaultElement ele, final DefaultElement eleAth) {
		final DefaultElement unMatchedEles[] = new DefaultElement[ele.size()];
		final DefaultElement unMatchedAuthEles[] =  new DefaultElement[eleAth.size()];
		
		// Counts ele's children still without a partner; only the first two passes lower it.
		int numUnMatched = ele.size();
		final boolean sameSize = (ele.size() == eleAth.size());
		Iterator it;
		int i;

		if (!sameSize) {
			System.err.println(" NotSame " + ele.getName() + "size " + ele.size() + " :: "
			+ eleAth.getName() + "size " + eleAth.size());
		}

		final String names[] = new String[ele.size()];
		i = 0;
		it = ele.iterator();
		while (it.hasNext()) {
			final DefaultElement chEle = (DefaultElement)it.next();

			names[i] = chEle.getName();
			unMatchedEles[i++]=chEle;			
		}
		it = eleAth.iterator();
		i = 0;
		while (it.hasNext()) {
			unMatchedAuthEles[i++] =(DefaultElement)it.next();
		}
		
		// A child whose name appears more than once in ele is left for the later passes; otherwise
		// its first equal in eleAth, found by indexOf, becomes its partner.
		for (int m=0;m<names.length;m++) {
			if (isUnique(names,names[m],m)) {
				int index = 0;

				if ((index = eleAth.indexOf(ele.get(m))) != -1) {
					unMatchedEles[m].setAttachedElement(unMatchedAuthEles[index]);
					unMatchedEles[m]=null;
					unMatchedAuthEles[index] = null;
					numUnMatched--;
				}
			}
		}
		// structNames is packed: it holds the leftovers' structure names in order with no gaps, so
		// the loop below keeps a separate index i that only moves on a non-null slot.
		String structNames[] = new String[numUnMatched];
		i = 0;
		for (int m=0;m<unMatchedEles.length;m++) {
			if (unMatchedEles[m] != null) {
					structNames[i++] = unMatchedEles[m].getStructureName();
			}
		}
		i = 0;
		for (int m=0;m<unMatchedEles.length;m++) {
			if (unMatchedEles[m] != null) {
				// Runs only for a structure name unique among ele's leftovers; eleAth is then
				// scanned in order and its first free child with that structure name is taken.
				if (isUnique(structNames,structNames[i],i)){
					it = eleAth.iterator();
					int index = 0;

					while(it.hasNext()) {
						final DefaultElement tEle = (DefaultElement)it.next(); 

						// With several children of the same structure name, the first one that is
						// still unmatched is attached and numUnMatched drops once.
						if (unMatchedEles[m] != null && unMatchedAuthEles[index] != null && tEle.getStructureName().equals(structNames[i])) {
							unMatchedEles[m].setAttachedElement(tEle);
							System.err.println("Matched by Structure " + unMatchedEles[m].getInstanceName() + " :: " + tEle.getInstanceName() + " :: " +
												ele.getName());	
							unMatchedAuthEles[index] = null;
							unMatchedEles[m] = null;					
							numUnMatched--;
						}
						index++;		
					}
				}
				i++;			
			}
		}
		// When the leftovers in ele equal the number by which ele exceeds eleAth, everything on the
		// smaller side is taken as matched. For example, 5 against 3 with 2 left over.
		if (numUnMatched == Math.max(0, ele.size()-eleAth.size())) {
			System.err.println("Matched OK " + ele.getName());
			// Every child that has a partner is then descended into.
			it = ele.iterator();
			while (it.hasNext()) {
				final DefaultElement chEle = (DefaultElement)it.next();

				if (chEle.isAttactedElement()) {
					compareAndAttach(chEle,chEle.getAttachedElement());
				}
			}
			return;
		} else {
			i = 0;
			for (int m=0;m<unMatchedEles.length;m++) {
				if (unMatchedEles[m] != null) {
					// maxVal starts at 0, so only a grade above 0 makes a pair, and a different
					// structure name, graded -10, is never chosen. Among equal best grades the
					// first wins, since only a larger one replaces it.
					int maxVal = 0;
					int index = -1;
					
					for (int p=0;p<unMatchedAuthEles.length;p++) {
						if (unMatchedAuthEles[p] != null) {
							final int grade = gradeName(unMatchedEles[m].getStructureName(),unMatchedAuthEles[p].getStructureName(),unMatchedEles[m].getInstanceName(), unMatchedAuthEles[p].getInstanceName());
					
							if (maxVal < grade) {
								index = p;
								maxVal = grade;
							}	
						}				
					}
					if (index != -1) {
						System.err.println("Matched by Grade " + unMatchedEles[m].getInstanceName() + " :: " + unMatchedAuthEles[index].getInstanceName()
							+ " :: " + ele.getName());	
						
						unMatchedEles[m].setAttachedElement(unMatchedAuthEles[index]);
						unMatchedEles[m] = null;
						unMatchedAuthEles[index] = null;	
					}
				}
			}
			// Recursion happens only after all passes, so a child paired in the grading pass is
			// still descended into.
			it = ele.iterator();
			i = 0;
			while (it.hasNext()) {
				final DefaultElement chEle = (DefaultElement)it.next();

				if (chEle.isAttactedElement()) {
					compareAndAttach(chEle,chEle.getAttachedElement());
				}	
			}
			// Slots still non-null on either side got no partner and are only reported.
			for (int m=0;m<unMatchedEles.length;m++) {
				if (unMatchedEles[m] != null) {
					System.err.println("Elements unmatched "  + unMatchedEles[m].getInstanceName() + " From :: " + ele.getName() + " :: " + ele.getStructureName()); 	
				}
			}
			for (int m=0;m<unMatchedAuthEles.length;m++) {
				if (unMatchedAuthEles[m] != null) {
					System.err.println("Auth Elements unmatched "  + unMatchedAuthEles[m].getInstanceName() + " From :: " + eleAth.getName() + " :: " + eleAth.getStructureName()); 	
				}
			}				
		}	
	} 
	
	/**
	 * Scores how alike two child names are. A different structure name gives -10 and identical
	 * names 1000. Otherwise each match of a lowercased character chars[i] with othChars[m] adds 1,
	 * plus 1 for each following character that agrees as both advance together. A final 2 is added
	 * when the last digit runs of both names have equal values, or neither has digits. For "ab"
	 * against "abc" the matches give 3 and the digit rule 2, so 5.
	 */
	private int gradeName(final String structureName, final String othStructureName,final String name, final String othName) {
		if (!structureName.equals(othStructureName)) {
			return -10;
		}
		if (name.equals(othName)) {
			return 1000;
		}
		final char[] chars = name.toLowerCase().toCharArray();
		final char[] othChars = othName.toLowerCase().toCharArray();
		int count = 0;

		for (int i = 0; i < chars.length; i++) {
			for (int m = 0; m < othChars.length; m++) {
				if (chars[i] == othChars[m]) {
					int p = i + 1;
					int s = m + 1;
					boolean matched = false;							
   	       	     	        		count++;
					while ((p < chars.length) && (s < othChars.length)) {
						if (chars[p++] != othChars[s++]) {
							break;	
						}
						matched = true;
						count++;	
					}
					// i is moved while the m loop goes on, so later m values are compared against
					// another character. After a run it lands one before the last character
					// compared; otherwise it lands on that character, or stays put when no further
					// character was left.
					if (!matched) {
						i = p - 1;
					} else {
						i = p - 2;
					}
				}
			}		
		}
		final int tot = getIntInString(name);
		final int otot = getIntInString(othName);

		if (tot == otot) {
			count+=2;
		}			
		return count;
	}
	
	/**
	 * Returns the value of the last digit run, or -1 when there are no digits. For example,
	 * "x12" gives 12, and "x3" gives 3.
	 */
	private final int getIntInString(final String name) {
		final char[] chars = name.toCharArray();
		int tot = -1;
		boolean continous = false;

		for(int i =0;i<chars.length;i++) {
			if ((chars[i] >= '0') && (chars[i] <= '9')) {
				// A new run restarts the value at 0, so earlier runs are discarded.
				if (!continous) {
					tot = 0;
				}
				tot = tot*10 + (chars[i]-'0');	
				continous = true;
			} else {
				continous = false;	
			}		
		}
		return tot;		
	}	
	
	/**
	 * True when no entry other than the one at position m equals name, so the value's own slot is
	 * not counted. For {"a","b","a"}, m = 0 and name "a" give false.
	 */
	private boolean isUnique(final String names[], final java.lang.String name,final int m) {
		for (int i=0;i<names.length;i++) {
			if (m != i && names[i].equals(name)) {
				return false;	
			}			
		}
		return true;		
	}		

}
