/*
 * Keeps a growable int array that is copied into a new array on every append or removal, so each
 * change costs a full copy. addUnique skips -1 and values already present, then uses sortLast to
 * move the new value into place, so a list built only through addUnique stays in ascending order.
 * toStrings maps each stored value to a name through Skill.getName.
 */
package unnamed;

public class IntList {
    private int[] values = new int[0];

    public void append(int value) {
        int[] old = this.values;
        this.values = new int[old.length + 1];

        for(int i = 0; i < old.length; ++i) {
            this.values[i] = old[i];
        }

        this.values[this.values.length - 1] = value;
    }

    /**
     * Shrinks the array by one, copying elements before index unchanged and elements after it one
     * slot to the left; on an empty list it does nothing.
     */
    public void removeAt(int index) {
        int[] old = this.values;
        if (old.length > 0) {
            this.values = new int[old.length - 1];

            for(int i = 0; i < index; ++i) {
                this.values[i] = old[i];
            }

            for(int i = index; i < this.values.length; ++i) {
                this.values[i] = old[i + 1];
            }
        }

    }

    public void addUnique(int value) {
        if (value == -1) {
            return;
        }
        for(int i = 0; i < this.values.length; ++i) {
            if (this.values[i] == value) {
                return;
            }
        }

        this.append(value);
        this.sortLast();
    }

    public void remove(int value) {
        for(int i = 0; i < this.values.length; ++i) {
            if (this.values[i] == value) {
                this.removeAt(i);
                break;
            }
        }

    }

    public int size() {
        return this.values.length;
    }

    public String[] toStrings() {
        String[] result = new String[this.values.length];

        for(int i = 0; i < this.values.length; ++i) {
            result[i] = Skill.getName(this.values[i]);
        }

        return result;
    }

    /**
     * Returns the backing array itself, so callers see later in-place shifts made by sortLast but
     * not the new arrays created by append or removal.
     */
    public int[] toArray() {
        return this.values;
    }

    /**
     * Insertion step for the newest value: finds the first element greater than it, shifts that
     * element and the rest right by one, and writes the value there. For example, [2,5,9,4] finds
     * 5 at index 1 and becomes [2,4,5,9]. The list must be non-empty.
     */
    public void sortLast() {
        int n = this.values[this.values.length - 1];
        int i = -1;

        for(int j = 0; j < this.values.length; ++j) {
            if (n < this.values[j]) {
                i = j;
                break;
            }
        }

        if (i != -1) {
            for(int j = this.values.length - 1; j > i; --j) {
                this.values[j] = this.values[j - 1];
            }

            this.values[i] = n;
        }

    }
}
