/*
 * Connects an AdapterView to a MultiSelectAdapter and routes row clicks. In none mode a click goes
 * to the normal listener only; otherwise an optional interceptor can stop it, and if not, the
 * adapter toggles the row, redraws it and then informs the choice listener. Both listeners and the
 * interceptor can be null.
 */
package com.daltedor.apper.adapter;

import android.util.Log;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public class MultiSelectController<T extends Adapter> {
    public static String TAG = "MultiSelectController";

    AdapterView<T> mAdapterView;
    MultiSelectAdapter mMultiSelectAdapter;

    /**
     * Package-private; code in other packages builds one through create.
     */
    MultiSelectController(AdapterView<T> adapterView, MultiSelectAdapter multiSelectAdapter) {
        this.mAdapterView = adapterView;
        this.mMultiSelectAdapter = multiSelectAdapter;
        // This replaces any click listener already on the view, and a listener set on the view
        // later cuts the controller out of clicks.
        this.mAdapterView.setOnItemClickListener(mBaseOnItemClickListener);
        ((AdapterView) this.mAdapterView).setAdapter(this.mMultiSelectAdapter);
    }

    public static <T extends Adapter> MultiSelectController create(AdapterView<T> adapterView, MultiSelectAdapter multiSelectAdapter) {
        return new MultiSelectController<T>(adapterView, multiSelectAdapter);
    }

    AdapterView.OnItemClickListener mOnNormalItemClickListener;
    AdapterView.OnItemClickListener mOnChoiceItemClickListener;

    public void setOnNormalItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnNormalItemClickListener = listener;
    }

    public void setOnChoiceItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnChoiceItemClickListener = listener;
    }

    ChooseItemIntercepter mChooseItemIntercepter;

    public void setChooseItemIntercepter(ChooseItemIntercepter mChooseItemIntercepter) {
        this.mChooseItemIntercepter = mChooseItemIntercepter;
    }

    public interface ChooseItemIntercepter {
        /**
         * Gets the row state from before the toggle; returning true leaves the selection unchanged
         * and skips the redraw and the choice listener.
         */
        public boolean onInterceptChooseItem(int position, boolean isCurrentChoosen, MultiSelectAdapter adapter);
    }

    AdapterView.OnItemClickListener mBaseOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mMultiSelectAdapter.getChoiceMode() == MultiSelectAdapter.CHOICE_MODE_NONE) {
                if (mOnNormalItemClickListener != null) {
                    mOnNormalItemClickListener.onItemClick(parent, view, position, id);
                }
            } else {
                boolean isStop = false;
                if (mChooseItemIntercepter != null) {
                    isStop = mChooseItemIntercepter.onInterceptChooseItem(position, mMultiSelectAdapter.isItemChoosen(position), mMultiSelectAdapter);
                }

                if (!isStop) {
                    // Toggling before the redraw and before the choice listener means both see the
                    // new state.
                    mMultiSelectAdapter.toggleChoiceItem(position);
                    mMultiSelectAdapter.redrawItemViewWithCheckState(parent, position, true);

                    Log.e(TAG, "toggle choice item +" + position + " : " + mMultiSelectAdapter.isItemChoosen(position));

                    if (mOnChoiceItemClickListener != null) {
                        mOnChoiceItemClickListener.onItemClick(parent, view, position, id);
                    }

                }
            }
        }
    };

}
