/*
 * Keeps item ids, each with a count, in three parallel arrays (ids, counts and each id's slot) of
 * equal length, sorted by ascending id, plus a running total. add raises an existing count or
 * appends a new id and moves it into place. subtract lowers a count and drops the entry at zero or
 * below. removeAt trims only ids and categories, so subtract rebuilds counts itself to keep the
 * three arrays aligned.
 */
package unnamed;

public class ItemCountList {
  private int[] ids;
  private int[] counts;
  private int totalCount;
  private int[] categories;

  public ItemCountList() {

    ids = new int[0];
    counts = new int[0];
    totalCount = 0;
    categories = new int[0];
  }

  public void clear() {
    ids = new int[0];
    counts = new int[0];
    categories = new int[0];
    totalCount = 0;
  }

  public void add(int id, int amount) {
    // The total grows even for an id already present; it is all amounts added minus those
    // subtracted.
    totalCount += amount;
    int k = 0;
    do {
      if (k >= ids.length) {
        break;
      }
      if (ids[k] == id) {
        counts[k] += amount;
        return;
      }
      k++;
    } while (true);
    // All three arrays receive the new entry last, which sortInsert relies on.
    appendId(id);
    int[] oldCounts = counts;
    counts = new int[ids.length];
    for (int l = 0; l < oldCounts.length; l++) {
      counts[l] = oldCounts[l];
    }

    counts[counts.length - 1] = amount;
    sortInsert();
  }

  public void appendId(int id) {
    int[] oldIds = ids;
    ids = new int[oldIds.length + 1];
    for (int j = 0; j < oldIds.length; j++) {
      ids[j] = oldIds[j];
    }

    ids[ids.length - 1] = id;
    int[] oldCategories = categories;
    categories = new int[oldCategories.length + 1];
    for (int k = 0; k < oldCategories.length; k++)
    {categories[k] = oldCategories[k];}

    categories[categories.length - 1] = EquipData.getSlot(id);

  }

  public void removeAt(int index) {
    int[] oldIds = ids;
    int[] oldCategories = categories;
    if (oldIds.length > 0) {
      ids = null;
      categories = null;
      ids = new int[oldIds.length - 1];
      categories = new int[oldCategories.length - 1];
      int j = 0;
      do {
        if (j >= index) {
          break;
        }
        ids[j] = oldIds[j];
        categories[j] = oldCategories[j];
        j++;
      } while (true);
      for (int k = index; k < ids.length; k++) {
        ids[k] = oldIds[k + 1];
        categories[k] = oldCategories[k + 1];
      }

    }
    oldIds = null;
    oldCategories = null;
  }

  public int[] getCategories() {
    return categories;
  }

  public void subtract(int id, int amount) {
    // An id of -1, or one not in the list, changes nothing, not even totalCount.
    if (id != -1) {
      for (int k = 0; k < ids.length; k++) {
        if (ids[k] == id) {
          counts[k] -= amount;
          totalCount -= amount;
          if (counts[k] <= 0) {
            removeAt(k);
            // This copy skips position k just as removeAt did for ids and categories.
            int[] oldCounts = counts;
            counts = new int[ids.length];
            int l = 0;
            do {
              if (l >= k) {
                break;
              }
              counts[l] = oldCounts[l];
              l++;
            } while (true);
            for (int n = k; n < counts.length; n++) {
              counts[n] = oldCounts[n + 1];
            }

            oldCounts = null;
          }
          return;
        }
      }

    }
  }

  public int getCount(int id) {
    for (int j = 0; j < ids.length; j++) {
      if (ids[j] == id) {
        return counts[j];
      }
    }

    return 0;
  }

  public int size() {
    return ids.length;
  }

  public EquipData[] toItems() {
    EquipData[] items = new EquipData[ids.length];
    for (int i = 0; i < ids.length; i++) {
      items[i] = new EquipData();
      items[i].load(ids[i]);
    }

    return items;
  }

  public String[] toNames() {
    String[] names = new String[ids.length];
    for (int i = 0; i < ids.length; i++) {
      names[i] = EquipData.getName(ids[i]);
    }

    return names;
  }

  public int[] getIds() {
    // Returns the live array rather than a copy.
    return ids;
  }

  public int[] getCounts() {
    return counts;
  }

  public int[] filterByCategory(int category) {
    int[] result = new int[0];
    for (int j = 0; j < ids.length; j++) {
      // The slot is looked up from EquipData instead of the stored categories, and results keep
      // ascending id order.
      if (EquipData.getSlot(ids[j]) == category) {
        int[] previous = result;
        result = new int[previous.length + 1];
        for (int k = 0; k < previous.length; k++) {
          result[k] = previous[k];
        }

        result[previous.length] = ids[j];
        previous = null;
      }
    }

    return result;
  }

  // moves the last appended id to its place in ascending order
  public void sortInsert() {
    // Earlier ids are already ascending, so inserting before the first larger id keeps order. For
    // example, 2,5,9 with 4 appended finds 5 at position 1 and becomes 2,4,5,9. A largest id stays
    // last.
    int lastId = ids[ids.length - 1];
    int insertAt = -1;
    for (int k = 0; k < ids.length; k++) {
      if (lastId < ids[k]) {
        insertAt = k;
        break;
      }
    }

    if (insertAt != -1) {
      int lastCount = counts[counts.length - 1];
      int lastCategory = categories[categories.length - 1];
      for (int n = ids.length - 1; n > insertAt; n--) {
        ids[n] = ids[n - 1];
        counts[n] = counts[n - 1];
        categories[n] = categories[n - 1];
      }

      ids[insertAt] = lastId;
      counts[insertAt] = lastCount;
      categories[insertAt] = lastCategory;
    }
  }
}
