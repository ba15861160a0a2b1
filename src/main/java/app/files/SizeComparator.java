/*
 * Orders same-kind items smallest first, reducing the size difference to a sign through
 * FileSorter.signum.
 */
package app.files;

class SizeComparator extends FileSorter.ItemComparator {
        final FileSorter sorter;

        SizeComparator(FileSorter sorter) {
                sorter.super();
                this.sorter = sorter;
        }

        @Override
public int compareContent(FileItem lhs, FileItem rhs) {
        return sorter.signum(lhs.size - rhs.size);
        }
        }
