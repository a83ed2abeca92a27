/*
 * Holds one connection entry (a name, an IPv4 address string and a comment) plus a link to the
 * group that contains it. The public setters and removeConnection go through the shared
 * IEU_ConnectionList, which checks the new value, writes it back through the package-private
 * setters, marks the list as edited and notifies the delegate. The package-private setters only
 * assign fields. Two comparators order items by name without regard to case, one ascending and one
 * descending.
 */
package com.zenrolor.ieulite;

import java.util.Comparator;

public class IEU_ConnectionItem {
    private static final int MAX_COMMENT_LENGTH = 32;
    private static final int MAX_NAME_LENGTH = 32;

    private String itemName;
    private String ipAddress;
    private String commentText;
    private IEU_ConnectionGroup parentGroup = null;

    /**
     * parentGroup stays null until setParentGroup is called, and enabledSearch reads through it,
     * so the item must be in a group first.
     */
    IEU_ConnectionItem(String name, String address, String comment){
        itemName = name;
        ipAddress = address;
        commentText = comment;
    }

    /**
     * Validation is left to the shared IEU_SearchDev instance; the list uses the same check in
     * addItem and changeItemAddress.
     */
    public static boolean isValidIpv4AddrStr(String address){
        IEU_SearchDev dev = IEU_SearchDev.sharedSearchDevice();
        return dev.isValidIpAddress(address);
    }

    public static int maxLengthOfComment(){
        return MAX_COMMENT_LENGTH;
    }

    public static int maxLengthOfName(){
        return MAX_NAME_LENGTH;
    }
    /**
     * Assigns only, with no validation, sorting or delegate event; the public set* methods are the
     * checked path.
     */
    void setParentGroup(IEU_ConnectionGroup group){
        parentGroup = group;
    }
    void setItemName(String name){
        itemName = name;
    }
    void setIpAddress(String address) { ipAddress = address; }
    void setCommentText(String comment){
        commentText = comment;
    }

    public String comment(){
        return commentText;
    }

    /**
     * Items keep no search flag of their own: the item reports its containing group's setting.
     */
    public boolean enabledSearch(){
        return parentGroup.enabledSearch();
    }

    public String ipv4AddrStr(){
        return ipAddress;
    }

    public String name(){
        return itemName;
    }

    public IEU_ConnectionGroup parentConnectionGroup(){
        return parentGroup;
    }

    /**
     * Returns false when the parent group's removeConnectionItem reports that nothing was removed.
     */
    public boolean removeConnection(){
        IEU_ConnectionList list = IEU_ConnectionList.sharedConnectionList();
        return list.removeItem(this);
    }
    public boolean setComment(String comment){
        IEU_ConnectionList list = IEU_ConnectionList.sharedConnectionList();
        return list.changeItemComment(comment, this);
    }
    public boolean setIpv4AddrStr(String address){
        IEU_ConnectionList list = IEU_ConnectionList.sharedConnectionList();
        return list.changeItemAddress(address, this);
    }
    /**
     * The list rejects null, names longer than MAX_NAME_LENGTH and unchanged names, then re-sorts
     * the group's items.
     */
    public boolean setName(String name){
        IEU_ConnectionList list = IEU_ConnectionList.sharedConnectionList();
        return list.renameItem(name, this);
    }

    /**
     * Raw Comparator: compare casts both arguments, so any element that is not an item throws
     * ClassCastException. Example: "alpha" against "Beta" gives -1, which is negated to 1, so
     * "Beta" sorts first.
     */
    static class NameDescendingComparator implements Comparator {

        public int compareNamesDescending(IEU_ConnectionItem item1, IEU_ConnectionItem item2){
            //Descending order
            return -item1.name().compareToIgnoreCase(item2.name());
        }

        @Override
        public int compare(Object o1, Object o2) {
            IEU_ConnectionItem item1 = (IEU_ConnectionItem)o1;
            IEU_ConnectionItem item2 = (IEU_ConnectionItem)o2;
            return compareNamesDescending(item1, item2);
        }
    }

    /**
     * "alpha" against "Beta" gives -1, so "alpha" comes first; names that differ only in case
     * compare as equal.
     */
    static class NameComparator implements Comparator {
        public int compareNames(IEU_ConnectionItem item1, IEU_ConnectionItem item2){
            //Ascending order
            return item1.name().compareToIgnoreCase(item2.name());
        }

        @Override
        public int compare(Object o1, Object o2) {
            IEU_ConnectionItem item1 = (IEU_ConnectionItem)o1;
            IEU_ConnectionItem item2 = (IEU_ConnectionItem)o2;
            return compareNames(item1, item2);
        }
    }
}
