/*
 * Turns an XML message element into a set of notification fields by walking its child elements and
 * matching each element name, ignoring case, to a field. The constructor does all the parsing in
 * one pass, and the remaining methods are plain getters and setters over the stored values.
 */
package getjar.android.client;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Custom class representing a notification message.
 *
 */
public class NotificationMsg   
{
     private String notificationTickerText;
     private String notificationContentTitle;
     private String notificationContentText;
     private String messageBody;
     private String installUrl;
     /**
      * Starts false and becomes true only when an installUrl child has an upgrade attribute that
      * parses to true.
      */
     private boolean isUpgrade = false;
     
     /**
      * This constructor takes in a w3c document node that represents a message.
      * @param xmlNode
      */
     public NotificationMsg(Node xmlNode)
     {
    	 // Every child node is visited, including whitespace text nodes, but only the five matched
    	 // names change state. A repeated element overwrites the value taken from an earlier one.
    	 NodeList children = xmlNode.getChildNodes();
         for(int j = 0; j < children.getLength(); j++)
         {
             Node property = children.item(j);
             String name = property.getNodeName();
                 
             // The value is the first child's node value, so <messageBody>Hi</messageBody> yields
             // "Hi". An empty element has no first child and leaves its field untouched.
             Node curNode = property.getFirstChild();
                 
             //in certain cases there is no value for a property so ignore those nodes.
             if(curNode != null)
             {
             	if(name.equalsIgnoreCase( "notificationTickerText"))
             	{
             		setNotificationTickerText(curNode.getNodeValue());
             	}
             	else if(name.equalsIgnoreCase("notificationContentTitle"))
             	{
             		setNotificationContentTitle(curNode.getNodeValue());
             	}
             	else if(name.equalsIgnoreCase("notificationContentText"))
             	{
             		setNotificationContentText(curNode.getNodeValue());
             	}
             	else if(name.equalsIgnoreCase("messageBody"))
             	{
             		setMessageBody(curNode.getNodeValue());
             	}
             	else if(name.equalsIgnoreCase("installUrl"))
             	{
             		setInstallUrl(curNode.getNodeValue());
             		// Boolean.parseBoolean gives true only for "true" in any case, so
             		// upgrade="TRUE" sets the flag, while "yes" or a missing attribute leaves it
             		// false.
             		Node isUpgradeAttr = property.getAttributes().getNamedItem("upgrade");
             		setIsUpgrade(isUpgradeAttr != null && Boolean.parseBoolean(isUpgradeAttr.getNodeValue()));
             	}
             }
         }
     }
     
     // getters and setters
     public void setNotificationTickerText(String notificationTickerText)
     {
     	this.notificationTickerText = notificationTickerText;
     }
     
     public String getNotificationTickerText()
     {
     	return this.notificationTickerText;
     }
     
     public void setNotificationContentTitle(String notificationContentTitle)
     {
     	this.notificationContentTitle = notificationContentTitle;
     }
     
     public String getNotificationContentTitle()
     {
     	return this.notificationContentTitle;
     }
     
     public void setNotificationContentText(String notificationContentText)
     {
     	this.notificationContentText = notificationContentText;
     }
     
     public String getNotificationContentText()
     {
     	return this.notificationContentText;
     }
     
     public void setMessageBody(String messageBody)
     {
     	this.messageBody = messageBody;
     }
     
     public String getMessageBody()
     {
     	return this.messageBody;
     }
     
     /**
      * Setting the URL here does not touch the upgrade flag, which keeps whatever value it already
      * had.
      */
     public void setInstallUrl(String installUrl)
     {
     	this.installUrl = installUrl;
     }
     
     public String getInstallUrl()
     {
     	return this.installUrl;
     }
     
     public void setIsUpgrade(boolean isUpgrade)
     {
     	this.isUpgrade = isUpgrade;
     }
     
     public boolean getIsUpgrade()
     {
     	return this.isUpgrade;
     }
}
