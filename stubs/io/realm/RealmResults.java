/*
 * Stand-in for Realm's RealmResults (see Realm.java): a list that follows the store, as Realm's do,
 * so that it sees what later commits wrote.
 */
package io.realm;

import java.util.AbstractList;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final String sortField;
    private final Sort sortOrder;
    private List<E> rows;
    private int seen;

    RealmResults(RealmQuery<E> query, String sortField, Sort sortOrder) {
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private synchronized List<E> rows() {
        query.realm.checkOpen();
        if (rows == null || seen != Realm.version) {
            seen = Realm.version;
            rows = query.rows();
            if (sortField != null) {
                Comparator<E> order = Comparator.comparing(r -> (Comparable) Realm.value(r, sortField),
                        Comparator.nullsFirst(Comparator.naturalOrder()));
                rows.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
            }
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** The largest value of a number field, or null when there are no rows. */
    public Number max(String field) {
        Number max = null;
        for (E row : rows()) {
            Number v = (Number) Realm.value(row, field);
            // A null value throws here, unlike Realm, which skips nulls.
            if (max == null || v.doubleValue() > max.doubleValue()) {
                max = v;
            }
        }
        return max;
    }

    public RealmResults<E> sort(String field, Sort order) {
        query.realm.checkOpen();
        return new RealmResults<>(query, field, order);
    }
}
