// Stand-in for the data-binding runtime's ViewDataBinding (androidx.databinding), which is served
// only as an AAR. It holds what the generated bindings in app/ui/display call: the view lookup
// by tags and ids, rebinding on the main thread, and LiveData observation with the lifecycle
// owner.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

public abstract class ViewDataBinding {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // One observer per local field slot of the subclass.
    private final FieldObserver[] fieldObservers;

    private LifecycleOwner lifecycleOwner;

    private boolean rebindPending;

    private final Runnable rebindTask = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                rebindPending = false;
            }
            if (hasPendingBindings()) {
                executeBindings();
            }
        }
    };

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.fieldObservers = new FieldObserver[localFieldCount];
    }

    public abstract boolean hasPendingBindings();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();

    /**
     * Finds the views of a bound layout: the root by its "layout/NAME_N" tag, others by their
     * "binding_N" tag (slot N), and untagged views whose id is in viewsWithIds at the mapped slot.
     * Included layouts are not supported; every caller passes null.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            Object includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds, true);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds, boolean isRoot) {
        Object tag = view.getTag();
        String tagText = tag instanceof String ? (String) tag : null;
        int index = -1;
        if (isRoot && tagText != null && tagText.startsWith("layout")) {
            index = parseIndex(tagText, tagText.lastIndexOf('_') + 1);
        } else if (tagText != null && tagText.startsWith("binding_")) {
            index = parseIndex(tagText, "binding_".length());
        } else if (viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0 && index < bindings.length && bindings[index] == null) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds, false);
            }
        }
    }

    private static int parseIndex(String tag, int start) {
        try {
            return Integer.parseInt(tag.substring(start));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Marks the root as belonging to this binding.
     */
    protected void setRootTag(View view) {
        view.setTag(this);
    }

    /**
     * Schedules executeBindings on the main thread; requests made before it runs are merged.
     */
    protected void requestRebind() {
        synchronized (this) {
            if (rebindPending) {
                return;
            }
            rebindPending = true;
        }
        MAIN.post(rebindTask);
    }

    /**
     * Nobody can register for property changes of a binding here, so there is no one to tell.
     */
    public void notifyPropertyChanged(int fieldId) {
    }

    protected static boolean safeUnbox(Boolean value) {
        return value != null && value;
    }

    /**
     * LiveData registered through updateLiveDataRegistration is observed with this owner, so
     * updates arrive only while it is started.
     */
    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
        for (FieldObserver observer : fieldObservers) {
            if (observer != null) {
                observer.liveData.removeObserver(observer);
                observer.observe();
            }
        }
    }

    /**
     * Observes liveData in the given slot in place of what the slot watched before; a change
     * calls onFieldChange(slot, liveData, 0) and rebinds when that returns true.
     */
    protected boolean updateLiveDataRegistration(int localFieldId, LiveData<?> liveData) {
        FieldObserver current = fieldObservers[localFieldId];
        if (current != null) {
            if (current.liveData == liveData) {
                return false;
            }
            current.liveData.removeObserver(current);
            fieldObservers[localFieldId] = null;
        }
        if (liveData == null) {
            return current != null;
        }
        FieldObserver observer = new FieldObserver(localFieldId, liveData);
        fieldObservers[localFieldId] = observer;
        observer.observe();
        return true;
    }

    private class FieldObserver implements Observer<Object> {
        final int localFieldId;
        final LiveData<?> liveData;

        FieldObserver(int localFieldId, LiveData<?> liveData) {
            this.localFieldId = localFieldId;
            this.liveData = liveData;
        }

        @SuppressWarnings("unchecked")
        void observe() {
            if (lifecycleOwner != null) {
                ((LiveData<Object>) liveData).observe(lifecycleOwner, this);
            }
        }

        @Override
        public void onChanged(Object value) {
            if (onFieldChange(localFieldId, liveData, 0)) {
                requestRebind();
            }
        }
    }
}
