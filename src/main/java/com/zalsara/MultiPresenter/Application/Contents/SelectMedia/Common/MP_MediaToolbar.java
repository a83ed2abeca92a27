/*
 * Builds a bar of tool buttons keyed by ToolType, reports clicks to a listener, and tracks at most
 * one selected tool, shown by the button's selected state and an indicator view. initButtons runs
 * from onFinishInflate, so setters that look tools up in toolButtons depend on inflation being
 * done. setCancelItemMode can swap the media button for a cancel button.
 */
package com.zalsara.MultiPresenter.Application.Contents.SelectMedia.Common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zalsara.MultiPresenter.R;

import java.util.HashMap;

public class MP_MediaToolbar extends FrameLayout {
    private ToolbarEventListener listener;

    public MP_MediaToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Every tool's layout holds children with the same ids, so each lookup is scoped to that
     * tool's container; the container is what setCancelItemMode hides as a whole.
     */
    public class ToolButton {
        View container;

        ImageButton button;
        View indicator;

        public ToolButton(View con) {
            container = con;

            button = con.findViewById(R.id.button);
            indicator = con.findViewById(R.id.indicator);
        }
    }

    private ImageButton cancelButton;
    private HashMap<ToolType, ToolButton> toolButtons = new HashMap<>();
    private ToolType selectedTool = null;

    public ToolType getSelectedTool() {
        return selectedTool;
    }

    public interface ToolbarEventListener {
        public void onToolClick(ToolType tool);
        public void onCancel();
    }

    public void setToolEnabled(ToolType tool,  boolean enabled) {
        toolButtons.get(tool).button.setEnabled(enabled);

        // Disabling the selected tool also deselects it, so the selection never rests on a
        // disabled button.
        if(!enabled && tool == getSelectedTool()) {
            setToolSelected(tool, false);
        }
    }

    public void setToolSelected(ToolType tool, boolean selected) {
        // Passing false clears the selection whichever tool is given; for example
        // setToolSelected(Pen, false) while Pointer is selected clears Pointer.
        selectedTool = (selected) ? tool : null;
        refreshSelection();
    }

    public void setToolIcon(ToolType tool, int resid) {
        toolButtons.get(tool).button.setBackground(this.getResources().getDrawable(resid));
    }

    public void initButtons() {
        toolButtons.put(ToolType.Media, new ToolButton(findViewById(R.id.media_button)));
        toolButtons.put(ToolType.Undo, new ToolButton(findViewById(R.id.undo_button)));
        toolButtons.put(ToolType.Redo, new ToolButton(findViewById(R.id.redo_button)));
        toolButtons.put(ToolType.Pointer, new ToolButton(findViewById(R.id.pointer_button)));
        toolButtons.put(ToolType.Pen, new ToolButton(findViewById(R.id.pen_button)));
        toolButtons.put(ToolType.Option, new ToolButton(findViewById(R.id.option_button)));

        cancelButton = findViewById(R.id.cancel_button);

        for(ToolType t : toolButtons.keySet()) {
            toolButtons.get(t).button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each listener captures its own loop key, so a click reports the tool that
                    // owns the button.
                    if(listener != null) listener.onToolClick(t);
                }
            });

            int resid = 0;

            switch(t) {
                case Undo:
                    resid = R.drawable.ic_undo;
                    break;
                case Redo:
                    resid = R.drawable.ic_redo;
                    break;
                case Pointer:
                    resid = R.drawable.ic_pointer;
                    break;
                case Pen:
                    resid = R.drawable.ic_pen;
                    break;
                case Option:
                    resid = R.drawable.ic_option;
                    break;
                // Media gets no icon here and keeps whatever its layout supplies.
                default:
                    continue;
            }

            setToolIcon(t, resid);
        }

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onCancel();
            }
        });

        // Start state: nothing selected, media button shown, cancel button hidden.
        refreshSelection();
        setCancelItemMode(false);
    }

    public void setOnItemClickListener(ToolbarEventListener listener) {
        this.listener = listener;
    }

    public void refreshSelection() {
        for(ToolType type : toolButtons.keySet()) {
            toolButtons.get(type).button.setSelected(type == selectedTool);
            // INVISIBLE, not GONE, keeps the indicator's space, so selecting a tool does not shift
            // the layout.
            toolButtons.get(type).indicator.setVisibility(type == selectedTool ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initButtons();
    }

    public void setCancelItemMode(boolean mode) {
        if(mode) {
            toolButtons.get(ToolType.Media).container.setVisibility(View.GONE);
            cancelButton.setVisibility(View.VISIBLE);
        }
        else {
            toolButtons.get(ToolType.Media).container.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.GONE);
        }
    }
}
