/*
 * Renders menu items in a list, choosing a row layout from each item's row type and drawing
 * disabled items in grey. Items live in ArrayAdapter's list. findItem searches that list by
 * identifier so callers can reach a particular entry, and isEnabled keeps section headers from
 * being selectable.
 */
package com.zalsara.MultiPresenter.Application.menu;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsara.MultiPresenter.Application.AppUtils;
import com.zalsara.MultiPresenter.R;

public class MenuItemAdapter extends ArrayAdapter<MenuItem> {

    private LayoutInflater inflater;

    public MenuItemAdapter(Context context) {
        super(context, R.layout.item_menu_row1);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Scans the list in order and returns the first item whose identifier matches, or null when
     * none matches or the list is empty.
     */
    public MenuItem findItem(MenuId menuId) {
        int count = getCount();

        for (int i = 0; i < count; i++) {
            MenuItem item = getItem(i);
            if (item.menuId == menuId)
                return item;
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        MenuItem item = getItem(position);

        // Every known row type inflates a fresh view on each call and ignores the recycled
        // convertView, so a row always matches its item's current type.
        switch (item.rowType) {
            case SECTION:
                view = inflater.inflate(R.layout.item_menu_section, null);
                break;

            case ROW1:
                view = inflater.inflate(R.layout.item_menu_row1, null);
                break;

            case ROW2:
                view = inflater.inflate(R.layout.item_menu_row2, null);
                break;

            case PRESENTER:
                view = inflater.inflate(R.layout.item_menu_presenter, null);

                // Presenter rows get a fixed height of 70 dp whatever the layout declares,
                // converted to pixels for the screen density.
                int viewHeight = AppUtils.dpToPx(getContext(), 70);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, viewHeight);
                view.setLayoutParams(layoutParams);
                break;

            case DISCONNECT:
                view = inflater.inflate(R.layout.item_menu_disconnect, null);
                break;

            default:
                view = convertView;
        }

        TextView itemTextView = view.findViewById(R.id.itemTextView);
        itemTextView.setText(item.title);
        itemTextView.setTextColor(item.titleColor);

        // The configured colour is applied first, and grey overrides it for disabled items.
        if (!item.enabled) {
            itemTextView.setTextColor(Color.GRAY);
        }

        // Section layouts are not searched for an icon view.
        if (item.rowType != MenuItem.RowType.SECTION) {
            ImageView iconImageView = view.findViewById(R.id.iconImageView);

            if (item.icon != null)
                iconImageView.setImageBitmap(item.icon);
            else
                iconImageView.setImageResource(item.iconRes);

            if (!item.enabled) {
                iconImageView.setColorFilter(Color.GRAY);
            }
        }

        return view;
    }

    /**
     * Clickability depends only on row type: SECTION rows are never enabled, while items with
     * enabled false stay clickable and are only drawn grey.
     */
    @Override
    public boolean isEnabled(int position) {
        MenuItem item = getItem(position);
        return item.rowType != MenuItem.RowType.SECTION;
    }
}
