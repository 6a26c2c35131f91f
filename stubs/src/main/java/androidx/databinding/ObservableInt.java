// Stands in for the data-binding runtime (androidx.databinding:databinding-runtime), which no registry here serves.
package androidx.databinding;

/** An int that notifies its observers when set to a new value. */
public class ObservableInt extends BaseObservable {
    private int mValue;

    public ObservableInt() {
    }

    public ObservableInt(int value) {
        mValue = value;
    }

    public int get() {
        return mValue;
    }

    public void set(int value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
