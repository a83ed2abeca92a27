/*
 * Keeps the one in-memory tree of connection groups and items, with group and item counts, and
 * persists it through IEU_Preferences. The tree is saved as bytes that native routines build and
 * parse, and each group's search flag is saved in a separate array. sharedConnectionList creates
 * the instance, which loads the saved tree or falls back to an empty root. Edit methods change the
 * tree, set the editing flag and post delegate events on the SDK's main handler; applyToEdit
 * writes the tree back and cancelToEdit reloads it. Delegate indices and the order of the saved
 * flags both follow the pre-order walk in collectGroups. All state sits in static fields.
 */
package com.zenrolor.ieulite;

import java.util.ArrayList;

public class IEU_ConnectionList {

    /**
     * The early returns in parseConnectionList and buildLowLevelList are never taken while this
     * stays true.
     */
    private static final boolean lowLevelEnabled = true;

    private static IEU_ConnectionList sharedInstance = null;
    private static IEU_ConnectionListDelegate delegate = null;
    /**
     * groupCount leaves out the root: a parse sets it to 0 at the root record and counts only
     * nested groups, and resetList leaves just a root with 0.
     */
    private static int groupCount;
    private static int connectionCount;
    private static boolean editing;
    private static IEU_ConnectionGroup rootGroup;

    private static final int RESULT_ERROR = -1;
    /**
     * Record kinds returned by typeLowLevel during a parse; any other value resets the list.
     */
    private static final int TYPE_END = 0;
    private static final int TYPE_GROUP = 1;
    private static final int TYPE_CONNECTION = 2;
    /**
     * Field indices passed to stringLowLevel for a connection record; a group record reads only
     * INDEX_NAME.
     */
    private static final int INDEX_NAME = 0;
    private static final int INDEX_IP_ADDRESS = 1;
    private static final int INDEX_COMMENT = 2;
    /**
     * The root is layer 0, so addGroup (parent layer below 5) and the parser (layer at most 5)
     * allow five nested levels under it.
     */
    private static final int MAX_LAYERS = 5;
    private static final int MAX_GROUPS = 100;
    private static final int MAX_CONNECTIONS = 2000;
    /**
     * Preference keys: one holds the serialized list bytes and the other the per-group search-flag
     * array.
     */
    private static final String connectionListKey = "connectionList.connectionList";
    private static final String enabledSearchKey = "connectionList.enabledSearch";

    /**
     * The create calls return a byte[] handle that the other native calls take; parse and build
     * pass each handle they create to deleteConnectionListLowLevel when done.
     */
    private native void init();
    private native void release();
    private native byte[] createConnectionListLowLevel(byte[] connectionList);
    private native byte[] createEmptyConnectionListLowLevel();
    private native boolean deleteConnectionListLowLevel(byte[] connectionList);
    private native boolean addConnectionLowLevel(byte[] listLowLevel, String name, String ipAddress, String comment);
    private native boolean addGroupLowLevel(byte[] listLowLevel, int layer, String name);
    private native byte[] connectionListLowLevel(byte[] connectionList);
    private native boolean finishEditingLowLevel(byte[] connectionList);
    private native boolean startParseLowLevel(byte[] connectionList);
    private native boolean finishParseLowLevel(byte[] connectionList);
    private native int typeLowLevel(byte[] connectionList);
    private native String stringLowLevel(byte[] connectionList, int index);
    private native int layerLowLevel(byte[] connectionList);

    /**
     * Reached only through sharedConnectionList, so loading runs once, when the instance is first
     * made.
     */
    private IEU_ConnectionList(){
        loadFromPreferences();
    }

    // Rebuilds the group tree from serialized list data; any malformed entry resets the list.
    private boolean parseConnectionList(byte[] list){
        if(false == lowLevelEnabled){
            return false;
        }
        boolean result = false;
        // A null handle means the bytes could not be wrapped; the list is reset to an empty root.
        byte[] listLowLevel = createConnectionListLowLevel(list);
        if(null != listLowLevel){
            int type;
            boolean shouldContinue = true;
            IEU_ConnectionGroup currentGroup = null;
            if(true == startParseLowLevel(listLowLevel)){
                do{
                    type = typeLowLevel(listLowLevel);
                    switch(type){
                        case TYPE_GROUP:
                            int layer = layerLowLevel(listLowLevel);
                            String name = stringLowLevel(listLowLevel, INDEX_NAME);
                            if(null != name) {
                                IEU_ConnectionGroup newGroup = new IEU_ConnectionGroup(name, layer);
                                // Only the first group record may be the root. It restarts both
                                // counts and replaces rootGroup.
                                if((null == currentGroup)&&(true == newGroup.isRoot())) {
                                    groupCount = 0;
                                    connectionCount = 0;
                                    rootGroup = newGroup;
                                    currentGroup = newGroup;
                                }else if((null != currentGroup)&&(newGroup.layer() > 0)&&(newGroup.layer()<=(currentGroup.layer()+1))&&(newGroup.layer()<=MAX_LAYERS)){
                                    // Climbs until the current group is the new one's parent.
                                    // Example: current layer 3 and new layer 2: 3+1≠2, so go up to
                                    // layer 2; 2+1≠2, so go up to layer 1; 1+1=2, so the new group
                                    // is added under the layer-1 group.
                                    while(newGroup.layer() != (currentGroup.layer()+1)) {
                                        currentGroup = currentGroup.parentConnectionGroup();
                                    }
                                    currentGroup.addConnectionGroup(newGroup);
                                    currentGroup = newGroup;
                                    groupCount++;
                                }else{
                                    // resetList also saves the empty root to preferences, so
                                    // stored data is replaced and result stays false.
                                    resetList();
                                    shouldContinue = false;
                                }
                            }else{
                                resetList();
                                shouldContinue = false;
                            }
                            break;
                        // Connections attach to the most recently opened group, so a group record
                        // must come before any connection record; one that comes first resets the list.
                        case TYPE_CONNECTION:
                            String stringName = stringLowLevel(listLowLevel, INDEX_NAME);
                            String stringAddr = stringLowLevel(listLowLevel, INDEX_IP_ADDRESS);
                            String stringComment = stringLowLevel(listLowLevel, INDEX_COMMENT);
                            if((null != currentGroup)&&(null != stringName)&&(null != stringAddr)&&(null != stringComment)) {
                                IEU_ConnectionItem newItem = new IEU_ConnectionItem(stringName, stringAddr, stringComment);
                                currentGroup.addConnectionItem(newItem);
                                connectionCount++;
                            }else{
                                resetList();
                                shouldContinue = false;
                            }
                            break;
                        // The only path that returns true. If it comes before any group record,
                        // the previous tree and counts are kept.
                        case TYPE_END:
                            shouldContinue = false;
                            result = true;
                            break;
                        default:
                            resetList();
                            shouldContinue = false;
                            break;
                    }
                }while(true == shouldContinue);
                // Runs whether the loop ended at TYPE_END or on a rejected record.
                finishParseLowLevel(listLowLevel);
            }else{
                resetList();
            }
            // The handle is deleted on every path once it has been created.
            deleteConnectionListLowLevel(listLowLevel);
        }else{
            resetList();
        }
        return result;
    }

    /**
     * Returns the group's position in allConnectionGroups pre-order, or -1 if it is not in the
     * tree. Example: root with children A (holding A1) and B gives root 0, A 1, A1 2, B 3.
     * Identity comparison means at most one match.
     */
    private int indexOfGroup(IEU_ConnectionGroup group){
        IEU_ConnectionGroup[] groups = allConnectionGroups();
        int ret = -1;
        for(int indexGroup = 0; indexGroup < groups.length; indexGroup++){
            if(group == groups[indexGroup]){
                ret = indexGroup;
            }
        }
        return ret;
    }

    /**
     * Replaces the tree with a bare layer-0 "(root)" and saves at once. This also clears editing
     * and stores a one-entry search array for the root.
     */
    private void resetList(){
        groupCount = 0;
        connectionCount = 0;
        rootGroup = new IEU_ConnectionGroup("(root)", 0);
        saveToPreferences();
    }

    /**
     * Emits groups in pre-order, each followed by its own items, which is the order
     * parseConnectionList needs to rebuild the nesting from layers and attach items to the right
     * group.
     */
    private byte[] buildLowLevelList(){
        byte[] listLowLevel = null;
        byte[] listData = null;
        if(false == lowLevelEnabled){
            return null;
        }
        listLowLevel = createEmptyConnectionListLowLevel();
        if(null != listLowLevel){
            IEU_ConnectionGroup[] groups = allConnectionGroups();
            for(int indexGroup = 0; indexGroup < groups.length; indexGroup++){
                IEU_ConnectionGroup group = groups[indexGroup];
                addGroupLowLevel(listLowLevel, group.layer(), group.name());
                IEU_ConnectionItem[] connections = group.connectionItems();
                for(int indexItem = 0; indexItem < connections.length; indexItem++){
                    IEU_ConnectionItem item = connections[indexItem];
                    addConnectionLowLevel(listLowLevel, item.name(), item.ipv4AddrStr(), item.comment());
                }
            }
            // The bytes are read out only when finishing succeeds; otherwise the result is null.
            if(true == finishEditingLowLevel(listLowLevel)){
                listData = connectionListLowLevel(listLowLevel);
            }
            deleteConnectionListLowLevel(listLowLevel);
        }
        return listData;
    }

    /**
     * Pre-order depth-first walk: it appends the parent before recursing into each child, and it
     * fills and returns the same list. saveEnabledSearch and loadEnabledSearch must both see this
     * order.
     */
    ArrayList<IEU_ConnectionGroup> collectGroups(ArrayList<IEU_ConnectionGroup> groups, IEU_ConnectionGroup parentGroup){
        ArrayList<IEU_ConnectionGroup> result = groups;
        IEU_ConnectionGroup[] children = parentGroup.connectionGroups();
        result.add(parentGroup);
        for(int i=0; i<children.length; i++){
            IEU_ConnectionGroup child = children[i];
            result = collectGroups(result, child);
        }
        return result;
    }

    /**
     * A missing key, empty data or a ClassNotFoundException all end in resetList. The saved search
     * flags are applied only after a parse of non-empty data. Editing is cleared on every path.
     */
    private void loadFromPreferences(){
        String preferenceString = IEU_Preferences.getInstance().loadData(connectionListKey, null);
        if(null != preferenceString){
            byte[] listData;
            try {
                listData = (byte[])IEU_Preferences.getInstance().deserialize(preferenceString);
                if(listData.length > 0){
                    parseConnectionList(listData);
                    loadEnabledSearch();
                }else{
                    resetList();
                }
            }catch(ClassNotFoundException e){
                e.printStackTrace();
                resetList();
            }
        }else{
            resetList();
        }
        editing = false;
    }

    /**
     * The commit step used by applyToEdit and importData. It rebuilds the bytes from the current
     * tree, stores them and the search flags, then clears editing.
     */
    private void saveToPreferences(){
        byte[] lowLevelData;
        lowLevelData = buildLowLevelList();
        String s = IEU_Preferences.getInstance().serialize(lowLevelData);
        IEU_Preferences.getInstance().saveData(connectionListKey, s);
        saveEnabledSearch();
        editing = false;
    }

    /**
     * Flags are matched to groups by pre-order position. If the saved length differs from the
     * current group count, all flags are ignored; for example, 3 saved flags against 4 groups
     * changes nothing.
     */
    private void loadEnabledSearch(){
        String preferenceString = IEU_Preferences.getInstance().loadData(enabledSearchKey, null);
        if(null != preferenceString){
            boolean[] enabledArray;
            try {
                IEU_ConnectionGroup[] allGroups = allConnectionGroups();
                enabledArray = (boolean[])IEU_Preferences.getInstance().deserialize(preferenceString);
                if(allGroups.length == enabledArray.length){
                    for(int i=0; i<allGroups.length; i++){
                        allGroups[i].updateEnabledSearch(enabledArray[i]);
                    }
                }
            }catch(ClassNotFoundException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * One flag per group, root included, in allConnectionGroups order.
     */
    private void saveEnabledSearch(){
        IEU_ConnectionGroup[] allGroups = allConnectionGroups();
        boolean[] enabledArray = new boolean[allGroups.length];
        for(int i=0; i<allGroups.length; i++){
            enabledArray[i] = allGroups[i].enabledSearch();
        }
        String s = IEU_Preferences.getInstance().serialize(enabledArray);
        IEU_Preferences.getInstance().saveData(enabledSearchKey, s);
    }

    /**
     * The first call builds the instance, which loads saved data; later calls return that same
     * instance.
     */
    public static IEU_ConnectionList sharedConnectionList(){
        if(null == sharedInstance){
            sharedInstance = new IEU_ConnectionList();
        }
        return sharedInstance;
    }

    /**
     * initialize and releaseResources wrap the native init and release and report true without
     * checking anything.
     */
    boolean initialize(){
        init();
        return true;
    }

    boolean releaseResources(){
        release();
        return true;
    }

    /**
     * Every tree edit sets this flag, and saving or loading clears it. setSearchEnabled leaves it
     * alone because it saves its flags at once.
     */
    void markEditing(){
        editing = true;
    }

    boolean addGroup(String groupName, IEU_ConnectionGroup parentGroup){
        // Refuses when the parent is already at MAX_LAYERS or groupCount has reached MAX_GROUPS.
        if((parentGroup.layer() >= MAX_LAYERS)||(countOfGroups() >= maxCountOfGroups())){
            return false;
        }
        boolean result = false;
        String newName;
        if(null != groupName){
            newName = groupName;
            if(true == parentGroup.canUseGroupName(newName)){
                result = true;
            }
        }else{
            // Without a name, the method tries "New Group", then "New Group(1)", "New Group(2)"
            // and so on, and takes the first one the parent accepts. If the first two are taken,
            // the group gets "New Group(2)".
            int nameExtension = 1;
            newName = "New Group";
            while(false == parentGroup.canUseGroupName(newName)){
                newName = String.format("New Group(%d)", nameExtension);
                nameExtension++;
            }
            result = true;
        }
        if(true == result){
            IEU_ConnectionGroup newGroup = new IEU_ConnectionGroup(newName, parentGroup.layer() + 1);
            parentGroup.addConnectionGroup(newGroup);
            parentGroup.sortConnectionGroups();
            groupCount++;
            markEditing();
            // The index is looked up after sorting, so the delegate gets the new group's final
            // pre-order position.
            int index = indexOfGroup(newGroup);
            if(null != delegate){
                DelegateNotifier notifier = new DelegateNotifier(delegate, DelegateEvent.didAddGroup, index);
                IEULiteSDK.sharedSDK().mainHandler().post(notifier);
            }
        }
        return result;
    }

    /**
     * Names must be unique only among siblings, using a case-sensitive equals, and the root always
     * passes. The group itself is skipped, so its own current name does not count against it.
     */
    boolean isGroupNameUnique(String name, IEU_ConnectionGroup group){
        if(rootGroup == group){
            return true;
        }
        IEU_ConnectionGroup[] groups = group.parentConnectionGroup().connectionGroups();
        for(int indexGroup = 0; indexGroup < groups.length; indexGroup++){
            IEU_ConnectionGroup checkingGroup = groups[indexGroup];
            if((checkingGroup != group)&&(true == checkingGroup.name().equals(name))){
                return false;
            }
        }
        return true;
    }

    boolean renameGroup(String newName, IEU_ConnectionGroup group){
        boolean result = false;
        if(null != newName){
            // Takes 1 to maxLengthOfName characters; the new name must differ from the current one
            // and be unique among siblings.
            if((newName.length() > 0)&&(newName.length() <= IEU_ConnectionGroup.maxLengthOfName())){
                if(false == newName.equals(group.name())){
                    if(true == isGroupNameUnique(newName, group)){
                        group.assignName(newName);
                        // The root has no parent whose children need re-sorting.
                        if(group != rootGroup){
                            group.parentConnectionGroup().sortConnectionGroups();
                        }
                        result = true;
                        markEditing();
                        int index = indexOfGroup(group);
                        if(null != delegate){
                            DelegateNotifier notifier = new DelegateNotifier(delegate, DelegateEvent.didUpdateGroup, index);
                            IEULiteSDK.sharedSDK().mainHandler().post(notifier);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only an upper length bound applies, so an empty comment is accepted. An unchanged comment
     * returns false without marking editing, and the event carries the group's index, not the
     * item's.
     */
    boolean changeItemComment(String newComment, IEU_ConnectionItem item){
        boolean result = false;
        if(null != newComment){
            if(newComment.length() <= IEU_ConnectionItem.maxLengthOfComment()){
                if(false == newComment.equals(item.comment())){
                    item.setCommentText(newComment);
                    IEU_ConnectionGroup group = item.parentConnectionGroup();
                    markEditing();
                    result = true;
                    int index = indexOfGroup(group);
                    if(null != delegate){
                        DelegateNotifier notifier = new DelegateNotifier(delegate, DelegateEvent.didUpdateConnection, index);
                        IEULiteSDK.sharedSDK().mainHandler().post(notifier);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Equality is an exact string match, so the same address written another way counts as a
     * change.
     */
    boolean changeItemAddress(String newAddress, IEU_ConnectionItem item){
        boolean result = false;
        if(null != newAddress){
            if(true == IEU_ConnectionItem.isValidIpv4AddrStr(newAddress)) {
                if (false == newAddress.equals(item.ipv4AddrStr())) {
                    item.setIpAddress(newAddress);
                    IEU_ConnectionGroup group = item.parentConnectionGroup();
                    markEditing();
                    result = true;
                    int index = indexOfGroup(group);
                    if(null != delegate){
                        DelegateNotifier notifier = new DelegateNotifier(delegate, DelegateEvent.didUpdateConnection, index);
                        IEULiteSDK.sharedSDK().mainHandler().post(notifier);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Accepts any name up to maxLengthOfName, including an empty one, with no uniqueness check
     * among items; the owning group's items are then re-sorted.
     */
    boolean renameItem(String newName, IEU_ConnectionItem item){
        boolean result = false;
        if(null != newName){
            if(newName.length() <= IEU_ConnectionItem.maxLengthOfName()){
                if(false == newName.equals(item.name())){
                    item.setItemName(newName);
                    IEU_ConnectionGroup group = item.parentConnectionGroup();
                    group.sortConnectionItems();
                    markEditing();
                    result = true;
                    int index = indexOfGroup(group);
                    if(null != delegate){
                        DelegateNotifier notifier = new DelegateNotifier(delegate, DelegateEvent.didUpdateConnection, index);
                        IEULiteSDK.sharedSDK().mainHandler().post(notifier);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The root cannot be removed. The counts drop by the removed subtree: for a group with one
     * child group and 3 items in total, groupCount falls by 2 and connectionCount by 3. A
     * whole-list event is posted, not an index.
     */
    boolean removeGroup(IEU_ConnectionGroup group){
        boolean result = false;
        if(rootGroup != group){
            ArrayList<IEU_ConnectionGroup> groups = new ArrayList<IEU_ConnectionGroup>(0);
            IEU_ConnectionGroup parentGroup = group.parentConnectionGroup();
            parentGroup.removeConnectionGroup(group);
            groups = collectGroups(groups, group);
            IEU_ConnectionItem[] items = group.allConnectionItems();
            groupCount -= groups.size();
            connectionCount -= items.length;
            markEditing();
            result = true;
            if(null != delegate){
                DelegateNotifier notifier = new DelegateNotifier(delegate, DelegateEvent.didUpdateConnectionList);
                IEULiteSDK.sharedSDK().mainHandler().post(notifier);
            }
        }
        return result;
    }

    /**
     * Counts change and an event is posted only when the group reports that it removed the item.
     */
    boolean removeItem(IEU_ConnectionItem item){
        IEU_ConnectionGroup group = item.parentConnectionGroup();
        boolean result = group.removeConnectionItem(item);
        if(true == result){
            connectionCount--;
            markEditing();
            int indexOfGroup = indexOfGroup(group);
            if(null != delegate){
                DelegateNotifier notifier = new DelegateNotifier(delegate, DelegateEvent.didUpdateConnection, indexOfGroup);
                IEULiteSDK.sharedSDK().mainHandler().post(notifier);
            }
        }
        return result;
    }

    /**
     * Checks name length, then comment length, then the address, then capacity; the first failure
     * returns false with nothing changed. name and comment must be non-null because their lengths
     * are read.
     */
    boolean addItem(String name, String address, String comment, IEU_ConnectionGroup group){
        boolean result = false;
        if(name.length() <= IEU_ConnectionItem.maxLengthOfName()){
            if(comment.length() <= IEU_ConnectionItem.maxLengthOfComment()){
                if(true == IEU_ConnectionItem.isValidIpv4AddrStr(address)){
                    if(countOfConnections() < maxCountOfConnections()){
                        IEU_ConnectionItem item = new IEU_ConnectionItem(name, address, comment);
                        group.addConnectionItem(item);
                        group.sortConnectionItems();
                        connectionCount++;
                        markEditing();
                        result = true;
                        int index = indexOfGroup(group);
                        if(null != delegate){
                            DelegateNotifier notifier = new DelegateNotifier(delegate, DelegateEvent.didAddConnection, index);
                            IEULiteSDK.sharedSDK().mainHandler().post(notifier);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * With recursive set, the group and all its descendants are changed. result is true only if at
     * least one flag actually changed; the flags are then saved right away, not through
     * applyToEdit.
     */
    boolean setSearchEnabled(boolean enabled, boolean recursive, IEU_ConnectionGroup group){
        boolean result = false;
        ArrayList<IEU_ConnectionGroup> changingGroups = new ArrayList<IEU_ConnectionGroup>(0);
        if(true == recursive){
            changingGroups = collectGroups(changingGroups, group);
        }else{
            changingGroups.add(group);
        }
        for(int i=0; i<changingGroups.size(); i++){
            IEU_ConnectionGroup changingGroup = changingGroups.get(i);
            if(changingGroup.enabledSearch() != enabled){
                changingGroup.updateEnabledSearch(enabled);
                result = true;
            }
        }
        if(true == result){
            saveEnabledSearch();
            if(null != delegate){
                DelegateNotifier notifier = new DelegateNotifier(delegate, DelegateEvent.didUpdateSearchConnection);
                IEULiteSDK.sharedSDK().mainHandler().post(notifier);
            }
        }
        return result;
    }

    /**
     * Items their current group refuses to give up are skipped. connectionCount stays the same
     * because items stay in the tree. Only the destination group is re-sorted and notified.
     */
    boolean moveItemsToGroup(IEU_ConnectionItem[] items, IEU_ConnectionGroup group){
        boolean result = false;
        int countItems = 0;
        for(int indexItem=0; indexItem<items.length; indexItem++){
            IEU_ConnectionItem item = items[indexItem];
            IEU_ConnectionGroup parentGroup = item.parentConnectionGroup();
            if(true == parentGroup.removeConnectionItem(item)){
                group.addConnectionItem(item);
                countItems++;
            }
        }
        if(countItems > 0){
            group.sortConnectionItems();
            markEditing();
            int index = indexOfGroup(group);
            if(null != delegate){
                DelegateNotifier notifier = new DelegateNotifier(delegate, DelegateEvent.didUpdateConnection, index);
                IEULiteSDK.sharedSDK().mainHandler().post(notifier);
            }
            result = true;
        }
        return result;
    }

    /**
     * Returns false and writes nothing when there are no pending edits.
     */
    public boolean applyToEdit(){
        boolean result = false;
        if(true == isEditing()){
            saveToPreferences();
            result = true;
        }
        return result;
    }

    /**
     * Discards in-memory edits by reloading the last saved tree and flags, then posts a whole-list
     * event.
     */
    public boolean cancelToEdit(){
        boolean result = false;
        if(true == isEditing()) {
            loadFromPreferences();
            result = true;
            if(null != delegate){
                DelegateNotifier notifier = new DelegateNotifier(delegate, DelegateEvent.didUpdateConnectionList);
                IEULiteSDK.sharedSDK().mainHandler().post(notifier);
            }
        }
        return result;
    }

    public int countOfConnections(){
        return connectionCount;
    }

    public int countOfGroups(){
        return groupCount;
    }

    /**
     * Returns null if the native build fails.
     */
    public byte[] exportData(){
        byte[] listData = buildLowLevelList();
        return listData;
    }

    /**
     * Saves even when the parse fails; in that case resetList has already stored an empty root.
     * The delegate is notified either way.
     */
    public boolean importData(byte[] listData){
        boolean result = false;
        result = parseConnectionList(listData);
        saveToPreferences();
        if(null != delegate){
            DelegateNotifier notifier = new DelegateNotifier(delegate, DelegateEvent.didUpdateConnectionList);
            IEULiteSDK.sharedSDK().mainHandler().post(notifier);
        }
        return result;
    }

    public boolean isEditable(){
        return true;
    }

    public boolean isEditing(){
        return editing;
    }

    public int maxCountOfConnections(){
        return MAX_CONNECTIONS;
    }

    public int maxCountOfGroups(){
        return MAX_GROUPS;
    }

    public int maxCountOfLayers(){
        return MAX_LAYERS;
    }

    public IEU_ConnectionGroup rootGroup(){
        return rootGroup;
    }

    /**
     * Builds a new array on each call, with the root first and the rest in pre-order.
     */
    public IEU_ConnectionGroup[] allConnectionGroups() {
        ArrayList<IEU_ConnectionGroup> groups = collectGroups(new ArrayList<IEU_ConnectionGroup>(0), rootGroup);
        return groups.toArray(new IEU_ConnectionGroup[0]);
    }

    public void setDelegate(IEU_ConnectionListDelegate newDelegate){
        delegate = newDelegate;
    }

    /**
     * Posted to the SDK's main handler so that delegate callbacks run there. It holds the delegate
     * that was set when it was created. The constructor chosen fixes the mode: plain events carry
     * no index and indexed events carry a group index.
     */
    private class DelegateNotifier implements Runnable {
        private static final int MODE_PLAIN = 0;
        private static final int MODE_INDEXED = 1;
        IEU_ConnectionListDelegate delegate = null;
        DelegateEvent event;
        int index;
        int mode = MODE_PLAIN;

        DelegateNotifier(IEU_ConnectionListDelegate delegate, DelegateEvent event){
            this.delegate = delegate;
            this.event = event;
            mode = MODE_PLAIN;
        }

        DelegateNotifier(IEU_ConnectionListDelegate delegate, DelegateEvent event, int index){
            this.delegate = delegate;
            this.event = event;
            this.index = index;
            mode = MODE_INDEXED;
        }

        @Override
        public void run() {
            switch(this.mode){
                case MODE_PLAIN:{
                    DelegateEvent.dispatch(delegate, event);
                    break;
                }
                case MODE_INDEXED:{
                    DelegateEvent.dispatchIndexed(delegate, event, index);
                    break;
                }
            }
        }
    }

    /**
     * dispatch handles only the two list-wide events and dispatchIndexed only the four indexed
     * ones; any event sent to the other method falls through to the default branch and is dropped.
     */
    enum DelegateEvent {
        didUpdateConnectionList,
        didUpdateSearchConnection,
        didAddGroup,
        didUpdateGroup,
        didAddConnection,
        didUpdateConnection;
        static void dispatch(IEU_ConnectionListDelegate listener, DelegateEvent event){
            if(null != listener) {
                switch (event) {
                    case didUpdateConnectionList: {
                        listener.didUpdateConnectionList();
                        break;
                    }
                    case didUpdateSearchConnection: {
                        listener.didUpdateSearchConnection();
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        static void dispatchIndexed(IEU_ConnectionListDelegate listener, DelegateEvent event, int index){
            if(null != listener) {
                switch (event) {
                    case didAddGroup: {
                        listener.didAddGroup(index);
                        break;
                    }
                    case didUpdateGroup: {
                        listener.didUpdateGroup(index);
                        break;
                    }
                    case didAddConnection: {
                        listener.didAddConnection(index);
                        break;
                    }
                    case didUpdateConnection: {
                        listener.didUpdateConnection(index);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
