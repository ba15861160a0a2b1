/*
 * Orders same-kind items newest first: subtracting lhs from rhs makes a later modified time sort
 * earlier.
 */
package app.files;

class DateComparator extends FileSorter.ItemComparator {
        final FileSorter sorter;

        DateComparator(FileSorter sorter) {
                // ItemComparator is an inner class of FileSorter, so this qualified super call
                // binds the comparator to the given sorter.
                sorter.super();
                this.sorter = sorter;
        }

        @Override
public int compareContent(FileItem lhs, FileItem rhs) {
        return sorter.signum(rhs.modified - lhs.modified);
        }
        }
