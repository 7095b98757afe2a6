/*
 * Stand-in for the host platform: the rows of a query, iterable as Row.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class DataSet implements Iterable<Row> {

    private final List<Map<String, Object>> rows;
    private final String[] fieldNames;

    public DataSet(List<Map<String, Object>> rows, String[] fieldNames) {
        this.rows = rows;
        this.fieldNames = fieldNames;
    }

    public RowMeta getRowMeta() {
        return new RowMeta(fieldNames);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows), fieldNames);
    }

    public int count(String field, boolean distinct) {
        List<Object> values = rows.stream().map(row -> row.get(field.toLowerCase())).filter(v -> v != null).collect(Collectors.toList());
        return distinct ? new HashSet<>(values).size() : values.size();
    }

    /**
     * Supports the expression "<field> is null".
     */
    public DataSet filter(String expression) {
        String[] parts = expression.trim().split("\\s+");
        // Any other expression throws here, whereas the platform's DataSet filters by general
        // expressions.
        if (parts.length != 3 || !"is".equalsIgnoreCase(parts[1]) || !"null".equalsIgnoreCase(parts[2])) {
            throw new IllegalArgumentException("unsupported filter: " + expression);
        }
        String field = parts[0].toLowerCase();
        return new DataSet(rows.stream().filter(row -> row.get(field) == null).collect(Collectors.toList()), fieldNames);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    @Override
    public Iterator<Row> iterator() {
        // Each call starts again from the first row, unlike the platform's DataSet, which can be
        // read only once and needs copy() to be read again.
        return rows.stream().map(Row::new).iterator();
    }

    List<Map<String, Object>> rows() {
        return rows;
    }

    /**
     * A left join of two DataSets on one field of each.
     */
    public static class JoinDataSet {
        private final DataSet left;
        private final DataSet right;
        private String leftField;
        private String rightField;
        private String[] leftFields;
        private String[] rightFields;

        JoinDataSet(DataSet left, DataSet right) {
            this.left = left;
            this.right = right;
        }

        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField.toLowerCase();
            this.rightField = rightField.toLowerCase();
            return this;
        }

        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        public DataSet finish() {
            List<Map<String, Object>> joined = new ArrayList<>();
            Set<String> names = new LinkedHashSet<>();
            for (String f : leftFields) {
                names.add(f.toLowerCase());
            }
            for (String f : rightFields) {
                names.add(f.toLowerCase());
            }
            for (Map<String, Object> l : left.rows()) {
                List<Map<String, Object>> matches = right.rows().stream()
                        .filter(r -> r.get(rightField) != null && r.get(rightField).equals(l.get(leftField))).collect(Collectors.toList());
                if (matches.isEmpty()) {
                    matches.add(new LinkedHashMap<>());
                }
                for (Map<String, Object> r : matches) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String f : leftFields) {
                        row.put(f.toLowerCase(), l.get(f.toLowerCase()));
                    }
                    for (String f : rightFields) {
                        row.put(f.toLowerCase(), r.get(f.toLowerCase()));
                    }
                    joined.add(row);
                }
            }
            return new DataSet(joined, names.toArray(new String[0]));
        }
    }
}
