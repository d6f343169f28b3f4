/*
 * Base adapter that tracks which row positions are chosen under one of three choice modes and
 * returns the chosen rows as UploadItem objects; subclasses provide the rows and redraw a row
 * after its state changes.
 */
package com.daltedor.apper.adapter;

import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.daltedor.apper.upload.UploadItem;

import java.util.ArrayList;

public abstract class MultiSelectAdapter extends BaseAdapter {
    public static final int CHOICE_MODE_MULTIPLE = 0x0011;
    public static final int CHOICE_MODE_SINGLE = 0x0010;
    public static final int CHOICE_MODE_NONE = 0x0000;

    /**
     * Built with select order on, so getChoosenItemList returns items in the order they were
     * chosen rather than by position: choosing 5 and then 2 yields the item at 5 first.
     */
    MultiSelectMap selectedArray = new MultiSelectMap(true);

    int choiceMode = CHOICE_MODE_NONE;

    /**
     * An unknown mode value is ignored and leaves the current mode and selection as they are; a
     * valid value, even the current one, empties the selection.
     */
    public void changeChoiceMode(int choiceMode) {
        if (choiceMode == CHOICE_MODE_MULTIPLE || choiceMode == CHOICE_MODE_SINGLE || choiceMode == CHOICE_MODE_NONE) {
            clearChoiceList();
            this.choiceMode = choiceMode;
        }
    }

    public int getChoiceMode() {
        return choiceMode;
    }

    /**
     * Only true values are ever stored; removing a changed key before adding it again puts a newly
     * chosen position last in choice order. Single mode keeps at most one entry, and none mode
     * empties the map on any call. Unlike clearChoiceList, this does not call
     * notifyDataSetChanged.
     */
    public void setItemChoice(int position, boolean value) {
        boolean oldValue = selectedArray.get(position, false);

        if (choiceMode == CHOICE_MODE_MULTIPLE) {
            if (value != oldValue) {
                selectedArray.delete(position);
                if (value) {
                    selectedArray.append(position, value);
                }
            } else {
                if (!value) {
                    selectedArray.delete(position);
                }
            }
        } else if (choiceMode == CHOICE_MODE_SINGLE) {
            selectedArray.clear();
            if (value) {
                selectedArray.append(position, value);
            }
        } else {
            selectedArray.clear();
        }

    }

    public boolean isItemChoosen(int position) {
        return selectedArray.get(position, false);
    }

    /**
     * Same storage rules as setItemChoice, with the new value being the opposite of the stored
     * one; in single mode, toggling a different position moves the choice there.
     */
    public void toggleChoiceItem(int position) {
        boolean value = selectedArray.get(position, false);
        boolean newvalue = !value;

        if (choiceMode == CHOICE_MODE_MULTIPLE) {
            selectedArray.delete(position);
            if (newvalue) {
                selectedArray.append(position, newvalue);
            }
        } else if (choiceMode == CHOICE_MODE_SINGLE) {
            selectedArray.clear();
            if (newvalue) {
                selectedArray.append(position, newvalue);
            }
        } else {
            selectedArray.clear();
        }

    }

    public void clearChoiceList() {
        selectedArray.clear();
        notifyDataSetChanged();
    }

    /**
     * getItem must return an UploadItem for every chosen position, or the cast throws.
     */
    public ArrayList<UploadItem> getChoosenItemList() {
        ArrayList<UploadItem> resultArray = new ArrayList<>();
        for (int i = 0; i < selectedArray.size(); i++) {
            int position = selectedArray.keyAt(i);
            boolean isChoosen = selectedArray.valueAt(i);
            if (isChoosen) {
                resultArray.add((UploadItem) getItem(position));
            }
        }
        return resultArray;
    }

    /**
     * Called by the controller right after each toggle, so the adapter already holds the new
     * state.
     */
    public abstract void redrawItemViewWithCheckState(AdapterView listView, int position, boolean focusToMove);

}
