/*
 * Keeps one comparator for each sort key for FileItem lists. Each one is built on ItemComparator,
 * which separates directories from files before any content comparison. getComparator returns the
 * comparator for the current key, which the constructor sets to name.
 */
package app.files;

import base.app.audio.common.StorageUtils;

import java.util.Comparator;
import java.util.HashMap;

public class FileSorter {

    public  enum    SortKey          {name, size, date, type}
    private boolean sortReversed;
    private SortKey sortKey;

    private HashMap<SortKey, Comparator> comparators = new HashMap<>();

    private Comparator byName = new NameComparator(this);

    private Comparator bySize = new SizeComparator(this);

    private Comparator byDate = new DateComparator(this);

    private Comparator byType = new ItemComparator() {
        @Override
        public int compareContent(FileItem lhs, FileItem rhs) {
            //可以用文件后缀名对比  后缀名一样时  再用文件名对比。
            int byExtension= StorageUtils.getExtension(lhs.name).compareToIgnoreCase
                    (StorageUtils.getExtension(rhs.name) );
            if (byExtension!=0){
                return byExtension;
            } else {
                return StorageUtils.getBaseName(lhs.name).compareToIgnoreCase
                        (StorageUtils.getBaseName(rhs.name)) ;
            }
        }
    };

    public FileSorter() {
        this.sortKey = SortKey.name;
        this.comparators.put(sortKey, byName);
        this.comparators.put(SortKey.size, bySize);
        this.comparators.put(SortKey.date, byDate);
        this.comparators.put(SortKey.type, byType);
    }

    public Comparator getComparator() {
        return comparators.get(sortKey);
    }

    /**
     * Reduces a long difference to -1, 0 or 1, so comparators never have to narrow a long to an
     * int.
     */
    final int signum(long i) {
        return i > 0 ? 1 : (i < 0 ? -1 : 0);
    }

    /**
     * This is an inner class, not a static one, so subclasses in other files bind it to a
     * FileSorter through sorter.super().
     */
    abstract class ItemComparator implements Comparator<FileItem> {
        @Override
        public int compare(FileItem lhs, FileItem rhs) {
            // Items of the same kind go to compareContent. Otherwise directories come first, or
            // last when sortReversed is set; for example, a directory against a file gives -1
            // unless reversed.
            if (lhs.isDirectory == rhs.isDirectory) {
                return compareContent(lhs, rhs);
            } else {
                return sortReversed ?
                        (lhs.isDirectory ? 1 : -1) :
                        (lhs.isDirectory ? -1 : 1);
            }
        }

        protected abstract int compareContent(FileItem lhs, FileItem rhs);
    }

}
