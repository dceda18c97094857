/*
 * Represents one element of a parsed tree, holding its name, value, parent link, child elements
 * and attribute entries, with lookups by child name, by attribute name and for the colon-joined
 * path from the root.
 */
package rpl.android.smartcard.cscs;

import java.util.ArrayList;

public class Node
{
    public String NodeName;		//The name of the current node
	public String NodeValue;	//The value of the current node
	public int Start;
	public int End;
	public Node ParentNode;		//The parent node in the structure
	public ArrayList<Node> ChildNodes;
	public ArrayList<Node> AttributeNodes;

	public Node(String nodeName)
	{
		NodeName = nodeName;
		ChildNodes = new ArrayList<Node>();
		AttributeNodes = new ArrayList<Node>();
	}
	/**
	 * Only direct children are searched; the result is a new list, empty when nothing matches.
	 */
	public ArrayList<Node> getChildNodes(String childNodeName)
	{
		ArrayList<Node> returnList = new ArrayList<Node>();
		for(Node childNode:ChildNodes)
		{
			if(childNode.NodeName.equals(childNodeName))
			{
				returnList.add(childNode);
			}
		}
		return  returnList;
	}
	public String getAttributeValue(String attributeName)
	{
		String returnValue = null;
		String nodeValue = null;
		if(AttributeNodes != null)
		{
			// If several attributes share the name, the last match wins; with no match the result
			// stays null.
			for(Node rowAttribute:AttributeNodes)
			{
				nodeValue = returnValue;
				returnValue = (rowAttribute.NodeName.equals(attributeName)?rowAttribute.NodeValue:nodeValue);
			}
		}
		return returnValue;
	}
    public String getNodePath()
    {
        StringBuilder builder = new StringBuilder();
        Node currentNode = this.ParentNode;
        builder.append(NodeName);
        while (currentNode != null)
        {
            builder.insert(0, currentNode.NodeName + ":");
            currentNode = currentNode.ParentNode;
        }
        // For example, a parent "<a>" and node "<b>" give "<a>:<b>", which becomes "a:b".
        return builder.toString().replace("<", "").replace(">","");
    }
}
