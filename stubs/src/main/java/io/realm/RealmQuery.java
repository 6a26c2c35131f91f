/*
 * Each findAll, distinct or sort returns a snapshot list that later writes leave unchanged, while
 * Realm's RealmResults update themselves when the Realm changes.
 */
package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Stand-in for Realm Java 3.x {@code io.realm.RealmQuery}: conditions on the objects' fields (by Java field name),
 * joined by AND, with {@link #or()} binding looser than AND, groups, and {@link #not()} on the next condition or group.
 * The conditions are evaluated against the stored objects each time a result is asked for.
 */
public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> type;
    /** Open groups, innermost first; a group is a list of alternatives, each a list of conditions all of which hold. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private final Deque<Boolean> groupNots = new ArrayDeque<>();
    private boolean not;

    RealmQuery(Realm realm, Class<E> type) {
        this.realm = realm;
        this.type = type;
        groups.push(newGroup());
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private static Predicate<Object> matches(List<List<Predicate<Object>>> group) {
        return object -> {
            for (List<Predicate<Object>> all : group) {
                if (all.stream().allMatch(p -> p.test(object))) {
                    return true;
                }
            }
            return false;
        };
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        if (not) {
            condition = condition.negate();
            not = false;
        }
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private RealmQuery<E> test(String fieldName, Predicate<Object> onValue) {
        // A field name is looked up only when a stored object is tested, so an unknown name fails
        // at findAll, count or findFirst, and never on an empty class, while Realm throws
        // IllegalArgumentException as the condition is added; dotted link paths such as
        // "owner.name" are not followed here.
        return add(object -> onValue.test(RealmStore.value(object, fieldName)));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return test(fieldName, v -> RealmStore.same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return test(fieldName, v -> RealmStore.same(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return test(fieldName, v -> RealmStore.same(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return test(fieldName, v -> !RealmStore.same(v, value));
    }

    /** An empty array matches nothing. */
    public RealmQuery<E> in(String fieldName, Long[] values) {
        // Realm throws IllegalArgumentException for an empty array instead.
        Set<Object> set = new HashSet<>(Arrays.asList(values));
        return test(fieldName, v -> set.contains(RealmStore.normalize(v)));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return test(fieldName, v -> v != null && ((String) v).contains(value));
    }

    public RealmQuery<E> isNull(String fieldName) {
        return test(fieldName, v -> v == null);
    }

    public RealmQuery<E> between(String fieldName, int from, int to) {
        return test(fieldName, v -> v != null && RealmStore.compare(v, from) >= 0 && RealmStore.compare(v, to) <= 0);
    }

    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return test(fieldName, v -> v != null && RealmStore.compare(v, from) >= 0 && RealmStore.compare(v, to) <= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return test(fieldName, v -> v != null && RealmStore.compare(v, value) <= 0);
    }

    public RealmQuery<E> beginGroup() {
        groupNots.push(not);
        not = false;
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        Predicate<Object> group = matches(groups.pop());
        not = groupNots.pop();
        return add(group);
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> not() {
        not = true;
        return this;
    }

    private List<E> select() {
        return realm.store.select(type, matches(groups.getLast()));
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, select());
    }

    public E findFirst() {
        List<E> found = select();
        return found.isEmpty() ? null : found.get(0);
    }

    public long count() {
        return select().size();
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return findAll().sort(fieldName, sortOrder);
    }

    /** One object for each value of the field: the first stored with it. */
    public RealmResults<E> distinct(String fieldName) {
        Map<Object, E> first = new LinkedHashMap<>();
        for (E object : select()) {
            first.putIfAbsent(RealmStore.normalize(RealmStore.value(object, fieldName)), object);
        }
        return new RealmResults<>(realm, first.values());
    }

    public Date minimumDate(String fieldName) {
        return RealmResults.extreme(select(), fieldName, -1);
    }

    public Date maximumDate(String fieldName) {
        return RealmResults.extreme(select(), fieldName, 1);
    }
}
