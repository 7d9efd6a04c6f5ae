/*
 * Represents a contact with a user name, an optional nickname, a presence status and a table of
 * list memberships. A new contact starts with presence FLN and one membership, keyed by the id
 * ContactList returns for "FL". Membership checks look up fixed Integer keys. The icon, offline
 * test and description are all derived from the presence code.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 联系人
 */
public final class Contact {
    /** 用户名 */
    public String name;
    /** 显示名称 */
    public String nickname = ""; 
    /** 状态 */
    public PresenceStatus presence;
    
    public Hashtable lists;

    /**
     * Constructor
     * @param userName
     */
    public Contact(String userName) {
        new Vector();
        this.lists = new Hashtable();

        // The same Integer is stored as both key and value, so membership means only that the key
        // is present.
        Integer listMask = ContactList.getListTypeId("FL");
        
        this.name = userName;
        this.presence = new PresenceStatus("FLN");
        this.lists.put(listMask, listMask);
    }

    /**
     * 设置昵称
     * @param nickname
     */
    public final void setNickname(String nickname) {
        // Once a nickname exists, a new one equal to the user name (ignoring case) is ignored. For
        // example, name bob with nickname Bobby keeps Bobby when given BOB; an empty nickname is
        // always replaced.
        if (this.nickname != null && this.nickname.length() > 0) {
            if (nickname.toLowerCase().equals(this.name.toLowerCase())) {
                return;
            }
        }
        this.nickname = nickname;
    }  
  
  
    /**
     * 设置朋友状态
     * @param status
     */
    public final void setPresence(String status) {
        this.presence = new PresenceStatus(status);
    }

    /**
     * 返回状态名称
     * @return
     */
    private String getPresenceLabel() {
        return PresenceStatus.getStatusName(this.presence.code);
    }

    /**
     * 图标
     * @return
     */
    public final Image getIcon() {
        // Blocked contacts get BLK_ON when their code is NLN and BLK_OFF for any other code.
        if (isBlocked()) {
            if (this.presence.code.equals("NLN")) {
                return PresenceStatus.getIcon("BLK_ON");
            } else {
                return PresenceStatus.getIcon("BLK_OFF");
            }
        }
        return PresenceStatus.getIcon(this.presence.code);
    }

    /**
     * 在允许名单 (AL) 中？
     * @return
     */
    public final boolean isAllowed() {
        // Hashtable compares keys with Integer.equals, so a new Integer(0) matches a stored key of
        // value 0.
        return this.lists.get(new Integer(0)) != null;
    }

    /**
     * 在拦截名单 (BL) 中？
     * @return
     */
    public final boolean isBlocked() {
        return this.lists.get(new Integer(1)) != null;
    }

    /**
     * 在好友名单 (FL) 中？
     * @return
     */
    public final boolean isOnForwardList() {
        return this.lists.get(new Integer(3)) != null;
    }

    /**
     * 返回描述信息
     * @return
     */
    public final String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append(UiStrings.userName).append(": ").append(this.name).append("\n");
        sb.append(UiStrings.friendlyName).append(": ").append(this.nickname).append("\n");
        sb.append(UiStrings.status).append(": ").append(getPresenceLabel());
        return sb.toString();
    }

    /**
     * 离线状态？
     * @return
     */
    public final boolean isOffline() {
        // FLN, UNKNOWN and HDN all count as offline; every other code counts as present.
        boolean offLine =    (this.presence.code.equals("FLN")) 
                          || (this.presence.code.equals("UNKNOWN")) 
                          || (this.presence.code.equals("HDN"));
        return offLine;
    }

    /**
     * 返回名称
     */
    public final String toString() {
        // Falls back to the user name when the nickname is null or empty.
        if (this.nickname != null && this.nickname.length() > 0)
            return this.nickname;
        return this.name;
    }

}
