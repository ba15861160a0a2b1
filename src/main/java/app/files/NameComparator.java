/*
 * Orders same-kind items by name, ignoring case, so "b" and "B" compare as equal.
 */
package app.files;

class NameComparator extends FileSorter.ItemComparator {
    NameComparator(FileSorter sorter) {
        sorter.super();
    }

    @Override
    public int compareContent(FileItem lhs, FileItem rhs) {
        return lhs.name.compareToIgnoreCase(rhs.name);
    }
}
