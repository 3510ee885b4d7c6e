/*
 * Builds a Smack IQ packet that reports the actions recorded on notifications. The inner
 * notificationStatistics document is built as a string and wrapped in CDATA inside the
 * notificationstatistics element, so the receiver gets it as text rather than as child elements.
 * The list must be set through the constructor before the XML is built.
 */
package com.ralnevan.android.sdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.StringUtils;

class NotificationStatisticsPacket extends org.jivesoftware.smack.packet.IQ  {

	private String token;
	
	private List<Notification> notifications;
	
	public NotificationStatisticsPacket() {
		
	}

	public NotificationStatisticsPacket(List<Notification> notifications) {
		this.notifications = notifications;
	}

	public void setToken(String token) {
		this.token = token;
	}
	
	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
        buf.append("<notificationstatistics xmlns=\"ralnevan:iq:notificationstatistics\">");
        buf.append("<![CDATA[" + buildNotificationsXml() + "]]>");
        buf.append("</notificationstatistics>");
        return buf.toString();
	}
	
	private String buildNotificationsXml() {

		StringBuilder buf = new StringBuilder();
		String tag, value;
		
		tag = "notificationStatistics";
		buf.append("<").append(tag).append(">");
		
		for (Notification notification : notifications) {
			
			tag = "notification";
			buf.append("<").append(tag).append(">");
			
			String cpId = notification.getCpId();
			String notificationId = notification.getNotificationId();
			List<NotificationAction> actions = notification.getActions();
			
			// HashMap order is not defined, so cpId and id may appear in either order. A null
			// value is written as an empty element such as <id/>.
			Map<String, String> map = new HashMap<String, String>();
			map.put("cpId", cpId);
			map.put("id", notificationId);
			for (String key : map.keySet()) {
				
				value= map.get(key);
				
				if (value == null) {
					buf.append("<").append(key).append("/>");
				} else {
					buf.append("<").append(key).append(">");
					buf.append(StringUtils.escapeForXML(value));
					buf.append("</").append(key).append(">");
				}
			}
			
			tag = "actions";
			buf.append("<").append(tag).append(">");
			
			for (NotificationAction action : actions) {
				
				tag = "action";
				buf.append("<").append(tag).append(">");
				
				tag = "name";
				buf.append("<").append(tag).append(">"); 
				// Text values are escaped with Smack's StringUtils.escapeForXML, while the
				// timestamp is written as a plain number.
				buf.append(StringUtils.escapeForXML(action.getName()));
				buf.append("</").append(tag).append(">");
				
				String className = action.getClassName();
				// Null or blank class names are left out entirely.
				if (className != null && !"".equals(className.trim())) {
					tag = "class";
					buf.append("<").append(tag).append(">"); 
					buf.append(StringUtils.escapeForXML(className));
					buf.append("</").append(tag).append(">");
				}
				
				tag = "timestamp";
				buf.append("<").append(tag).append(">"); 
				// Example: name view, no class and timestamp 1000 give
				// <action><name>view</name><timestamp>1000</timestamp></action>.
				buf.append(action.getTimestamp());
				buf.append("</").append(tag).append(">");
				
				tag = "action";
				buf.append("</").append(tag).append(">");
			}
			
			tag = "actions";
			buf.append("</").append(tag).append(">");
			
			tag = "notification";
			buf.append("</").append(tag).append(">");
		}
		
		tag = "notificationStatistics";
		buf.append("</").append(tag).append(">");
		
		return buf.toString();
	}

}
