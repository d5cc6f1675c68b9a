/* Stand-in for Realm's RealmQuery (see Realm.java): conditions on the fields of one model class. */
package io.realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return condition(field, v -> Objects.equals(v, value));
    }

    /** Numbers compare by value, so a Long matches an Int field. */
    public RealmQuery<E> equalTo(String field, Integer value) {
        return equalTo(field, (Number) value);
    }

    public RealmQuery<E> equalTo(String field, Long value) {
        return equalTo(field, (Number) value);
    }

    private RealmQuery<E> equalTo(String field, Number value) {
        return condition(field, v -> v instanceof Number && ((Number) v).longValue() == value.longValue());
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, Date value) {
        return condition(field, v -> v != null && ((Date) v).compareTo(value) >= 0);
    }

    /**
     * An unknown field name fails only when rows are read, as Realm.value throws, whereas Realm
     * rejects it as soon as the condition is added.
     */
    private RealmQuery<E> condition(String field, Predicate<Object> test) {
        conditions.add(row -> test.test(Realm.value(row, field)));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, Sort.ASCENDING);
    }

    /**
     * The row is a copy that later commits leave unchanged, unlike Realm's managed object, which
     * stays live.
     */
    public E findFirst() {
        List<E> rows = rows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public long count() {
        return rows().size();
    }

    /** Copies of the matching rows, read through this query's Realm. */
    List<E> rows() {
        realm.checkOpen();
        List<E> rows = new ArrayList<>();
        for (Object row : Realm.rows(clazz)) {
            if (conditions.stream().allMatch(c -> c.test(row))) {
                Object copy = Realm.copy(row);
                if (copy instanceof RealmObject) {
                    ((RealmObject) copy).realm = realm;
                }
                rows.add(clazz.cast(copy));
            }
        }
        return rows;
    }
}
