/*
 * Holds one graph entry: its name, group, file name, user flag and the product names it is
 * available for. The constructor shallow-copies the products vector, so later changes to the
 * caller's vector do not reach this object, but a null vector there fails on the clone call. After
 * the default constructor, products is null: isAvailable then answers false for every product, and
 * addProduct creates the vector on first use.
 */
package sama.io.parser.graphplot;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Graph object class. Defines a graph object.
 */

public class GraphObject
{

    private String name;
    private String group;
    private String fileName;
    private Vector products;
    private boolean userGraph;
    /**
     * Default constructor.
     */
    public GraphObject (){}

    public GraphObject(String name, String group, String fileName, Vector products,boolean userGraph)
    {
        this.name = name;
        this.group = group;
        this.fileName = fileName;
        this.products = (Vector) products.clone();
        this.userGraph = userGraph;

    }

    public boolean isAvailable(String product)
    {
            if (products != null)
            {
                // Vector.contains compares with equals, so product names must match exactly,
                // including case.
                return products.contains(product);
            }
        return false;
    }

        /**
         * Access methods       
         *
         * @return the requested item
         */
        public String getName ()
        {
            return name;
        }

        public String getGroup()
        {
            return group;
        }

        public String getFileName()
        {
            return fileName;
        }

        public boolean getUserGraph()
        {
            return userGraph;
        }

        public String getProductsAsString()
        {
            // Elements are joined with single spaces, e.g. "a" and "b" give "a b"; a null or empty
            // vector gives the empty string. Each element is cast to String, so a non-String
            // element would throw here.
            String str = "";
            if (products != null)
            {
                boolean first = true;
                Enumeration elements = products.elements();
                while (elements.hasMoreElements())
                {
                    if (first)
                    {
                        str = (String) elements.nextElement();
                        first = false;
                    }
                    else
                    {
                        str = str + " " + (String) elements.nextElement();
                    }
                }
            }
            return str;
        }

        public void addProduct (String product)
        {
            if (products == null)
            {
                products = new Vector();
            }
            products.addElement(product);
        }

        public void setName (String name)
        {
            this.name = name;
        }

        public void setGroup (String group)
        {
            this.group = group;
        }

        public void setFileName (String fileName)
        {
            this.fileName = fileName;
        }

        public void setUserGraph (boolean userGraph)
        {
            this.userGraph = userGraph;
        }

        public void clearProducts ()
        {
            if (products != null)
            {
                // Clearing leaves an empty vector rather than null, so addProduct reuses it.
                products.clear();
            }
        }

    }
