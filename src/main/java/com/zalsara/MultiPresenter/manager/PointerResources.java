/*
 * Looks up mipmap resource ids by name at runtime and supplies a fixed list of pointer
 * definitions. The three lookups call Resources.getIdentifier in the app's own package and return
 * 0 when no mipmap has that name. getPointers builds a new list of 30 PointerItem entries,
 * pointer1 to pointer30, each appearing once.
 */
package com.zalsara.MultiPresenter.manager;

import android.content.Context;
import android.content.res.Resources;

import com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common.PointerItem;

import java.util.ArrayList;

public class PointerResources
{
    /**
     * Adds a prefix and suffix to the name, so "pointer7" becomes "btn_pointer7_off"; the result
     * is 0 if no such mipmap exists.
     */
    public static int getButtonOffId(Context context, String resourceName)
    {
        Resources resources = context.getResources();

        return resources.getIdentifier(String.format("btn_%s_off", resourceName), "mipmap", context.getPackageName());
    }

    /**
     * The "%s" format returns the name unchanged, so this looks up the mipmap by its exact name.
     */
    public static int getMipmapId(Context context, String resourceName)
    {
        Resources resources = context.getResources();

        return resources.getIdentifier(String.format("%s", resourceName), "mipmap", context.getPackageName());
    }

    /**
     * Same as getButtonOffId with an "_on" suffix, so "pointer7" becomes "btn_pointer7_on".
     */
    public static int getButtonOnId(Context context, String resourceName)
    {
        Resources resources = context.getResources();

        return resources.getIdentifier(String.format("btn_%s_on", resourceName), "mipmap", context.getPackageName());
    }

    /**
     * Entries are not in numeric order: 7 to 12 come first, then 1 to 6, and pointer14 comes
     * before pointer13. Entries come in groups that share the same numbers and differ only in
     * name.
     */
    public static ArrayList<PointerItem> getPointers()
    {
        ArrayList<PointerItem> pointers = new ArrayList<>();

        pointers.add(new PointerItem("pointer7", 37, 37, 128, true, true, 0));
        pointers.add(new PointerItem("pointer8", 37, 37, 128, true, true, 0));
        pointers.add(new PointerItem("pointer9", 37, 37, 128, true, true, 0));
        pointers.add(new PointerItem("pointer10", 37, 37, 128, true, true, 0));
        pointers.add(new PointerItem("pointer11", 37, 37, 128, true, true, 0));
        pointers.add(new PointerItem("pointer12", 37, 37, 128, true, true, 0));

        pointers.add(new PointerItem("pointer1", 18, 18, 128, true, true, 0));
        pointers.add(new PointerItem("pointer2", 18, 18, 128, true, true, 0));
        pointers.add(new PointerItem("pointer3", 18, 18, 128, true, true, 0));

        pointers.add(new PointerItem("pointer4", 16, 16, 128, true, true, 0));
        pointers.add(new PointerItem("pointer5", 16, 16, 128, true, true, 0));
        pointers.add(new PointerItem("pointer6", 16, 16, 128, true, true, 0));

        pointers.add(new PointerItem("pointer14", 32, 7, 128, true, true, 0));
        pointers.add(new PointerItem("pointer13", 32, 7, 128, true, true, 0));

        pointers.add(new PointerItem("pointer15", 8, 20, 128, true, true, 0));
        pointers.add(new PointerItem("pointer16", 8, 20, 128, true, true, 0));

        pointers.add(new PointerItem("pointer17", 30, 7, 128, true, true, 0));
        pointers.add(new PointerItem("pointer18", 30, 7, 128, true, true, 0));

        // For pointer19 through pointer24, the first and third numbers are 0 and the second flag
        // is false; every other entry has a nonzero first number, 128 and true.
        pointers.add(new PointerItem("pointer19", 0, 34, 0, true, false, 0));
        pointers.add(new PointerItem("pointer20", 0, 34, 0, true, false, 0));
        pointers.add(new PointerItem("pointer21", 0, 34, 0, true, false, 0));

        pointers.add(new PointerItem("pointer22", 0, 30, 0, true, false, 0));
        pointers.add(new PointerItem("pointer23", 0, 30, 0, true, false, 0));
        pointers.add(new PointerItem("pointer24", 0, 30, 0, true, false, 0));

        pointers.add(new PointerItem("pointer25", 37, 37, 128, true, true, 0));
        pointers.add(new PointerItem("pointer26", 37, 37, 128, true, true, 0));
        pointers.add(new PointerItem("pointer27", 37, 37, 128, true, true, 0));
        pointers.add(new PointerItem("pointer28", 37, 37, 128, true, true, 0));
        pointers.add(new PointerItem("pointer29", 37, 37, 128, true, true, 0));
        pointers.add(new PointerItem("pointer30", 37, 37, 128, true, true, 0));

        // A new list is built on every call, so a caller that changes it does not affect what
        // later calls return.
        return pointers;
    }
}
