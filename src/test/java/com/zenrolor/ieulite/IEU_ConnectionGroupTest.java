/*
 * Checks the group tree of the shared IEU_ConnectionList: how deep groups nest, how sibling names
 * are checked, defaulted and sorted, and how the search flag spreads. Groups are found again by
 * name under their parent, since addGroup answers only with a boolean.
 */
package com.zenrolor.ieulite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The natives stay unimplemented here: instrumenting the package makes them return defaults, so the
 * list starts empty and the tree rules, which are all Java, can be checked. Each test builds its
 * own subtree under the shared root.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.zenrolor.ieulite")
public class IEU_ConnectionGroupTest {
    private IEU_ConnectionList list;
    private IEU_ConnectionGroup root;

    @Before
    public void setUp() {
        IEU_Preferences.getInstance().initialize(RuntimeEnvironment.getApplication());
        list = IEU_ConnectionList.sharedConnectionList();
        root = list.rootGroup();
    }

    /**
     * Fails the test when addGroup refuses or no child carries the name.
     */
    private IEU_ConnectionGroup add(String name, IEU_ConnectionGroup parent) {
        assertTrue(list.addGroup(name, parent));
        for (IEU_ConnectionGroup child : parent.connectionGroups()) {
            if (child.name().equals(name)) {
                return child;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void groupsNestOneLayerDeeperUpToTheLimit() {
        assertTrue(root.isRoot());
        IEU_ConnectionGroup group = add("layers", root);
        // Starting at layer 1, each pass checks the layer and adds a child, so the loop ends at
        // layer maxCountOfLayers(), which the next assert expects to be 5.
        for (int layer = 1; layer < list.maxCountOfLayers(); layer++) {
            assertEquals(layer, group.layer());
            group = add("child", group);
        }
        assertEquals(5, group.layer());
        // The deepest group is the only child of its parent, so it sits at index 0.
        assertSame(group, group.parentConnectionGroup().connectionGroups()[0]);
        assertFalse(list.addGroup("too deep", group));

        List<IEU_ConnectionGroup> all = Arrays.asList(list.allConnectionGroups());
        // allConnectionGroups lists a parent directly before its first child, as a depth-first
        // walk does.
        assertTrue(all.indexOf(group.parentConnectionGroup()) + 1 == all.indexOf(group));
    }

    @Test
    public void siblingNamesAreUniqueAndSorted() {
        // Root is shared and refuses a second child of the same name, so each test uses its own
        // top group name.
        IEU_ConnectionGroup top = add("names", root);
        IEU_ConnectionGroup b = add("B", top);
        add("A", b);
        assertFalse(list.addGroup("B", top));
        // An empty name is refused; a null name gets the default, with a counter in parentheses
        // once the default is taken.
        assertFalse(list.addGroup("", top));
        assertTrue(list.addGroup(null, top));
        assertTrue(list.addGroup(null, top));
        // Siblings stay sorted: B, New Group, New Group(1).
        assertEquals("[B, New Group, New Group(1)]", names(top));

        assertFalse(b.setName("New Group"));
        // Names compare with case, so new group is free for B; its later rename to Z moves it to
        // the end.
        assertTrue(b.setName("new group"));
        assertTrue(b.setName("Z"));
        assertEquals("[New Group, New Group(1), Z]", names(top));
    }

    @Test
    public void searchFlagReachesDescendantsOnlyWhenRecursive() {
        IEU_ConnectionGroup top = add("search", root);
        IEU_ConnectionGroup child = add("child", top);
        IEU_ConnectionGroup grandChild = add("grandchild", child);
        assertTrue(grandChild.enabledSearch());

        assertTrue(top.setEnabledSearch(false, false));
        assertFalse(top.enabledSearch());
        assertTrue(child.enabledSearch());
        // setEnabledSearch answers false when the flag already has the value asked for.
        assertFalse(top.setEnabledSearch(false, false));

        // With recursive true the value reaches every descendant; turning child on again later
        // leaves its parent top off.
        assertTrue(top.setEnabledSearch(false, true));
        assertFalse(grandChild.enabledSearch());
        assertTrue(child.setEnabledSearch(true, true));
        assertFalse(top.enabledSearch());
        assertTrue(grandChild.enabledSearch());
    }

    private static String names(IEU_ConnectionGroup group) {
        StringBuilder text = new StringBuilder();
        for (IEU_ConnectionGroup child : group.connectionGroups()) {
            text.append(text.length() == 0 ? "" : ", ").append(child.name());
        }
        return "[" + text + "]";
    }
}
