/*
 * Holds one menu row's data (identifier, title, colour, icon and row layout kind), built through a
 * fluent Builder whose setters each return the builder so calls can be chained. The item copies
 * each builder field once at build time, but its public fields can still be changed afterwards.
 */
package com.zalsara.MultiPresenter.Application.menu;

import android.graphics.Bitmap;
import android.graphics.Color;

public class MenuItem {
    /**
     * Selects which row layout the adapter inflates; SECTION rows are headers that get no icon and
     * cannot be clicked.
     */
    public enum RowType {SECTION, ROW1, ROW2, PRESENTER, DISCONNECT};

    public MenuId menuId;

    public int iconRes;
    public String title;
    public int titleColor;
    public boolean enabled;

    public RowType rowType;
    /**
     * When set, this bitmap is shown instead of the resource in iconRes.
     */
    public Bitmap icon;

    private MenuItem(Builder builder) {
        this.menuId = builder.menuId;

        this.iconRes = builder.iconRes;
        this.title = builder.title;
        this.rowType = builder.rowType;
        this.titleColor = builder.titleColor;
        this.enabled = builder.enabled;
        this.icon = builder.icon;
    }

    /**
     * The defaults give an enabled, white-titled ROW1 row with an empty title, no identifier and
     * icon resource 0, so only the fields that differ need setting.
     */
    public static class Builder {
        private MenuId menuId = null;

        private int iconRes = 0;
        private String title = "";
        private RowType rowType = RowType.ROW1;
        private int titleColor = Color.WHITE;
        private boolean enabled = true;

        private Bitmap icon = null;

        public Builder() {
        }

        public MenuItem build() {
            MenuItem item = new MenuItem(this);

            return item;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Builder setIcon(Bitmap icon) {
            this.icon = icon;
            return this;
        }

        public Builder setMenuId(MenuId menuId) {
            this.menuId = menuId;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setTitleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public Builder setRowType(RowType rowType) {
            this.rowType = rowType;
            return this;
        }
    }

}
