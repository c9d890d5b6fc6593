/* Stand-in for Cloud Firestore's Query: an immutable chain of equality and array-contains filters
 * and orderings over one collection of the shared store, run on get() and, for snapshot
 * listeners, again after every write to that collection. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Filters and sorts in memory over the whole collection on every run.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final String collection;
    private final List<Predicate<Map<String, Object>>> filters;
    private final Comparator<Map<String, Object>> order;

    Query(String collection, List<Predicate<Map<String, Object>>> filters, Comparator<Map<String, Object>> order) {
        this.collection = collection;
        this.filters = filters;
        this.order = order;
    }

    public Query whereEqualTo(String field, Object value) {
        Object expected = FirebaseFirestore.copy(value);
        return with(doc -> doc.containsKey(field) && same(doc.get(field), expected), order);
    }

    public Query whereArrayContains(String field, Object value) {
        Object expected = FirebaseFirestore.copy(value);
        return with(doc -> doc.get(field) instanceof List
                && ((List<?>) doc.get(field)).stream().anyMatch(item -> same(item, expected)), order);
    }

    /* Documents without the field are left out. */
    public Query orderBy(String field, Direction direction) {
        Comparator<Map<String, Object>> byField = (a, b) -> compare(a.get(field), b.get(field));
        if (direction == Direction.DESCENDING) {
            byField = byField.reversed();
        }
        return with(doc -> doc.containsKey(field), order == null ? byField : order.thenComparing(byField));
    }

    public Task<QuerySnapshot> get() {
        // The Task is already complete when returned, unlike Firestore, whose get() finishes
        // asynchronously.
        return Tasks.forResult(run());
    }

    /**
     * Returns nothing here, while Firestore returns a ListenerRegistration for removing the
     * listener, so these listeners cannot be detached.
     */
    public void addSnapshotListener(EventListener<QuerySnapshot> listener) {
        FirebaseFirestore.watch(collection, () -> {
            QuerySnapshot snapshot = run();
            FirebaseFirestore.post(() -> listener.onEvent(snapshot, null));
        });
    }

    private Query with(Predicate<Map<String, Object>> filter, Comparator<Map<String, Object>> newOrder) {
        List<Predicate<Map<String, Object>>> newFilters = new ArrayList<>(filters);
        newFilters.add(filter);
        return new Query(collection, newFilters, newOrder);
    }

    private QuerySnapshot run() {
        List<DocumentSnapshot> matches = new ArrayList<>();
        for (DocumentSnapshot doc : FirebaseFirestore.readAll(collection)) {
            if (filters.stream().allMatch(filter -> filter.test(doc.data))) {
                matches.add(doc);
            }
        }
        if (order != null) {
            matches.sort((a, b) -> order.compare(a.data, b.data));
        }
        return new QuerySnapshot(matches);
    }

    /* Numbers of different types (Long, Double) compare by value. */
    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // Values of different non-numeric types order by Java class name, not by Firestore's fixed
        // type order.
        return a.getClass().getName().compareTo(b.getClass().getName());
    }
}
