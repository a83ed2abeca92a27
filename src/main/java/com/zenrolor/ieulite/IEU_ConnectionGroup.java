/*
 * Node of the connection tree: a name, a fixed layer, a search flag, child groups and connection
 * items. Adding a child group or item sets its parent link; removing one only takes it out of the
 * list. The public reads return new arrays, so callers can't reorder the stored lists. Sorting and
 * name checks work on the direct children only, while allConnectionItems walks the whole subtree.
 */
package com.zenrolor.ieulite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A node of the connection-list tree: the root is layer 0, each child group one layer deeper.
 * Package-level methods change the tree directly; the public set methods go through the shared
 * list, which validates, marks editing and notifies the delegate.
 */
public class IEU_ConnectionGroup {
    /**
     * Measured with String.length, which counts UTF-16 units.
     */
    private static final int MAX_NAME_LENGTH = 32;

    private String groupName;
    /**
     * Fixed at construction; addConnectionGroup does not change it.
     */
    private final int groupLayer;
    /**
     * A new group takes part in search until the flag is switched off.
     */
    private boolean searchEnabled = true;
    private IEU_ConnectionGroup parentGroup = null;
    private ArrayList<IEU_ConnectionGroup> childGroups = new ArrayList<IEU_ConnectionGroup>(0);
    private ArrayList<IEU_ConnectionItem> items = new ArrayList<IEU_ConnectionItem>(0);

    IEU_ConnectionGroup(String name, int layer){
        groupName = name;
        groupLayer = layer;
    }

    public static int maxLengthOfName(){
        return MAX_NAME_LENGTH;
    }

    /**
     * Known from the layer alone, so it holds before the group is attached to a parent.
     */
    public boolean isRoot(){
        return 0 == groupLayer;
    }

    public int layer(){
        return groupLayer;
    }

    public String name(){
        return groupName;
    }

    void assignName(String name){
        groupName = name;
    }

    public IEU_ConnectionGroup parentConnectionGroup(){
        return parentGroup;
    }

    void addConnectionGroup(IEU_ConnectionGroup group){
        childGroups.add(group);
        // Only the child's parent link is set; its layer stays as it was constructed.
        group.parentGroup = this;
    }

    void removeConnectionGroup(IEU_ConnectionGroup group){
        childGroups.remove(group);
    }

    public IEU_ConnectionGroup[] connectionGroups(){
        // A new array on each call, so changing it leaves the tree alone, though the groups in it
        // are the same objects.
        return childGroups.toArray(new IEU_ConnectionGroup[0]);
    }

    /**
     * Ascending and case-insensitive, as items are sorted; the sort is stable, so the stored order
     * of names that differ only in case is kept.
     */
    void sortConnectionGroups(){
        Collections.sort(childGroups, new Comparator<IEU_ConnectionGroup>() {
            @Override
            public int compare(IEU_ConnectionGroup group1, IEU_ConnectionGroup group2) {
                // "beta", "Alpha", "alpha" sort to "Alpha", "alpha", "beta", and the two alphas
                // keep their stored order.
                return group1.name().compareToIgnoreCase(group2.name());
            }
        });
    }

    /**
     * Called on the parent: a name is usable when it has 1 to maxLengthOfName characters and no
     * child group has exactly this name.
     */
    boolean canUseGroupName(String name){
        // Null and empty names both fail before the loop; with the limit of 32, a 32-character
        // name passes and a 33-character one fails.
        if((null == name)||(name.length() == 0)||(name.length() > maxLengthOfName())){
            return false;
        }
        for(int i=0; i<childGroups.size(); i++){
            // The match is exact and case-sensitive, so "Room" and "room" can be siblings even
            // though they sort as equal.
            if(true == childGroups.get(i).name().equals(name)){
                return false;
            }
        }
        return true;
    }

    void addConnectionItem(IEU_ConnectionItem item){
        items.add(item);
        // The item gets this group as its parent through its own setter.
        item.setParentGroup(this);
    }

    boolean removeConnectionItem(IEU_ConnectionItem item){
        // True only if the item was in this group's own list; descendants are not searched.
        return items.remove(item);
    }

    public IEU_ConnectionItem[] connectionItems(){
        return items.toArray(new IEU_ConnectionItem[0]);
    }

    /**
     * The items of this group and of all its descendants.
     */
    public IEU_ConnectionItem[] allConnectionItems(){
        // Depth first: this group's items come first, then each child's full set in child order. A
        // root holding item A, with children holding B and C, gives A, B, C.
        ArrayList<IEU_ConnectionItem> result = new ArrayList<IEU_ConnectionItem>(items);
        for(int i=0; i<childGroups.size(); i++){
            Collections.addAll(result, childGroups.get(i).allConnectionItems());
        }
        return result.toArray(new IEU_ConnectionItem[0]);
    }

    void sortConnectionItems(){
        // The order comes from IEU_ConnectionItem's NameComparator.
        Collections.sort(items, new IEU_ConnectionItem.NameComparator());
    }

    public boolean enabledSearch(){
        return searchEnabled;
    }

    void updateEnabledSearch(boolean enabled){
        // Sets only this group's flag, with no recursion and no notification.
        searchEnabled = enabled;
    }

    /**
     * recursive also sets every descendant. Returns true only if some flag changed.
     */
    public boolean setEnabledSearch(boolean enabled, boolean recursive){
        IEU_ConnectionList list = IEU_ConnectionList.sharedConnectionList();
        // The shared list does the work for this group, including any recursion into descendants.
        return list.setSearchEnabled(enabled, recursive, this);
    }

    /**
     * Returns false when the name is empty, longer than maxLengthOfName, unchanged, or used by a
     * sibling. A successful rename re-sorts the parent's groups.
     */
    public boolean setName(String name){
        IEU_ConnectionList list = IEU_ConnectionList.sharedConnectionList();
        return list.renameGroup(name, this);
    }
}
